/*
 * Registers an in-memory provider: its key generator stores raw AES bytes under the spec's alias,
 * its key store answers from that map, and its GCM cipher looks the alias up and hands the work to
 * the JDK's SunJCE AES/GCM cipher.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore: an in-memory "AndroidKeyStore" provider whose AES keys
 * never leave it. Callers get opaque keys (no encoding); only this provider's AES/GCM cipher uses them.
 */
public final class AndroidKeyStoreStub extends Provider {
  public static final String NAME = "AndroidKeyStore";
  /**
   * Keys live only in this static map, shared by every instance, for the life of the process,
   * unlike the Android Keystore, which keeps them on the device.
   */
  private static final Map<String, byte[]> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStub() {
    super(NAME, "1.0", "in-memory Android Keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
    put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
  }

  /** An opaque handle on a key held by the provider. */
  static final class StoreKey implements SecretKey {
    final String alias;
    StoreKey(String alias) { this.alias = alias; }
    @Override public String getAlgorithm() { return "AES"; }
    @Override public String getFormat() { return null; }
    @Override public byte[] getEncoded() { return null; }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();
    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
    @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
      spec = (KeyGenParameterSpec) params;
      if (r != null) random = r;
    }
    /**
     * Only the alias and key size are read from the spec; purposes, block modes and
     * user-authentication rules are not enforced here, unlike the Android Keystore.
     */
    @Override protected SecretKey engineGenerateKey() {
      byte[] key = new byte[spec.getKeySize() / 8];
      random.nextBytes(key);
      KEYS.put(spec.getKeystoreAlias(), key);
      return new StoreKey(spec.getKeystoreAlias());
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.containsKey(alias) ? new StoreKey(alias) : null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  /** AES/GCM over a held key; encryption picks a fresh 12-byte IV, as the Keystore does. */
  public static final class GcmCipher extends CipherSpi {
    private Cipher inner;
    @Override protected void engineSetMode(String mode) {}
    @Override protected void engineSetPadding(String padding) {}
    @Override protected int engineGetBlockSize() { return 16; }
    @Override protected int engineGetOutputSize(int inputLen) { return inner.getOutputSize(inputLen); }
    @Override protected byte[] engineGetIV() { return inner.getIV(); }
    @Override protected AlgorithmParameters engineGetParameters() { return inner.getParameters(); }
    @Override protected void engineInit(int mode, Key key, SecureRandom r) throws InvalidKeyException {
      try {
        engineInit(mode, key, (AlgorithmParameterSpec) null, r);
      } catch (InvalidAlgorithmParameterException e) {
        throw new ProviderException(e);
      }
    }
    @Override protected void engineInit(int mode, Key key, AlgorithmParameters p, SecureRandom r)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      try {
        engineInit(mode, key, p == null ? null : p.getParameterSpec(GCMParameterSpec.class), r);
      } catch (java.security.spec.InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
    }
    @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom r)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (!(key instanceof StoreKey) || !KEYS.containsKey(((StoreKey) key).alias)) throw new InvalidKeyException("not a key of this keystore");
      // With no parameters a random IV is made even for decryption, and an IV from the caller is
      // accepted for encryption; the Android Keystore rejects the first, and by default the
      // second.
      if (params == null) {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        params = new GCMParameterSpec(128, iv);
      }
      try {
        inner = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
      inner.init(mode, new SecretKeySpec(KEYS.get(((StoreKey) key).alias), "AES"), params);
    }
    @Override protected void engineUpdateAAD(byte[] src, int offset, int len) { inner.updateAAD(src, offset, len); }
    @Override protected void engineUpdateAAD(ByteBuffer src) { inner.updateAAD(src); }
    @Override protected byte[] engineUpdate(byte[] in, int offset, int len) { return inner.update(in, offset, len); }
    @Override protected int engineUpdate(byte[] in, int offset, int len, byte[] out, int outOffset) throws ShortBufferException {
      return inner.update(in, offset, len, out, outOffset);
    }
    @Override protected byte[] engineDoFinal(byte[] in, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
      return inner.doFinal(in, offset, len);
    }
    @Override protected int engineDoFinal(byte[] in, int offset, int len, byte[] out, int outOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return inner.doFinal(in, offset, len, out, outOffset);
    }
  }
}
