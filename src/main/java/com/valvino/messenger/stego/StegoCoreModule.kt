/*
 * Bridges JavaScript to native cryptography: methods decode Base64 arguments, run BouncyCastle or
 * JCA primitives and return Base64 or JSON, directly or through a Promise settled by settle. Two
 * identities live in app files: a device-bound Ed25519 seed wrapped by a Keystore AES key, and a
 * V2 record whose seed is sealed under an Argon2id key from a passphrase, which can itself be
 * sealed again under a biometric-gated Keystore key. Unlocking V2 puts the seed in unlockedKey,
 * which identitySignV2 needs; locking or wiping clears it, and a new instance starts locked. CPace
 * pairing runs as cpaceStart then cpaceFinish, with the secret scalar passed back through
 * JavaScript as state.
 */
package com.valvino.messenger.stego

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

import java.io.File
import java.math.BigInteger
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.bouncycastle.util.encoders.Base32
import org.bouncycastle.util.encoders.Hex
import org.json.JSONObject

/**
 * Crypto and identity core: primitives, ML-KEM-768, keys wrapped by the Android Keystore, the
 * device-bound and the passphrase-protected (V2) Ed25519 identities, CPace pairing and onion keys.
 */
@ReactModule(name = NativeStegoCoreSpec.NAME)
class StegoCoreModule(reactContext: ReactApplicationContext) : NativeStegoCoreSpec(reactContext) {

    /**
     * One generator shared by key generation, nonces, salts, ML-KEM and randomBytes for the
     * module's lifetime.
     */
    private val rng = SecureRandom()

    /** The V2 identity's private key while unlocked; null while locked. */
    @Volatile private var unlockedKey: Ed25519PrivateKeyParameters? = null

    /**
     * Recomputed from filesDir on each access; holds the device-bound seed as a wrap blob (12-byte
     * IV, then ciphertext and tag).
     */
    private val identityFile get() = File(reactApplicationContext.filesDir, "identity.key")
    /**
     * JSON record of the V2 identity: displayName, publicKey, Argon2id salt and parameters, nonce
     * and the sealed seed as ct.
     */
    private val v2File get() = File(reactApplicationContext.filesDir, "identity_v2.json")
    /**
     * Holds the biometric Keystore IV followed by the sealed Argon2id key; its existence alone is
     * what identityBioUnlockEnabled reports.
     */
    private val bioFile get() = File(reactApplicationContext.filesDir, "identity_v2.bio")

    override fun getName(): String = NAME

    // ----- files and app -----

    override fun getVersionCode(): Double {
        val context = reactApplicationContext
        // The long version code comes back as a Double, exact for any value up to 2^53.
        return PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toDouble()
    }

    override fun getFilesDir(): String = reactApplicationContext.filesDir.absolutePath

    override fun getCacheDir(): String = reactApplicationContext.cacheDir.absolutePath

    /**
     * Reads the whole file into memory; a missing or unreadable path rejects with E_READ.
     */
    override fun readFileBase64(path: String, promise: Promise) = settle(promise, "E_READ") { b64(File(path).readBytes()) }

    override fun copyAsset(assetName: String, destPath: String, promise: Promise) = settle(promise, "E_ASSET") {
        val dest = File(destPath)
        // Creates missing parent folders so the copy can land in a new directory; an existing file
        // at destPath is overwritten.
        dest.parentFile?.mkdirs()
        reactApplicationContext.assets.open(assetName).use { input -> dest.outputStream().use { input.copyTo(it) } }
        destPath
    }

    /**
     * Resolves File.delete's boolean, so a missing file gives false rather than a rejection.
     */
    override fun deleteFile(path: String, promise: Promise) = settle(promise, "E_DELETE") { File(path).delete() }

    override fun listCacheFileNames(promise: Promise) = settle(promise, "E_LIST") {
        Arguments.createArray().apply {
            // Lists only regular files at the top level of the cache; a null listing leaves the
            // array empty.
            reactApplicationContext.cacheDir.listFiles()?.filter { it.isFile }?.forEach { pushString(it.name) }
        }
    }

    // ----- primitives -----

    override fun randomBytes(n: Double): String = b64(random(n.toInt()))

    override fun sha3_256(dataB64: String): String = b64(digest(SHA3Digest(256), unb64(dataB64)))

    /**
     * Output is the ciphertext followed by a 16-byte tag, e.g. 10 plaintext bytes give 26; these
     * synchronous methods throw instead of rejecting.
     */
    override fun aesGcmSeal(keyB64: String, nonceB64: String, aadB64: String, ptB64: String): String =
        b64(gcm(Cipher.ENCRYPT_MODE, unb64(keyB64), unb64(nonceB64), unb64(aadB64), unb64(ptB64)))

    /**
     * Expects the tag at the end of the ciphertext; a wrong key, nonce or AAD, or any changed
     * byte, makes GCM throw AEADBadTagException.
     */
    override fun aesGcmOpen(keyB64: String, nonceB64: String, aadB64: String, ctB64: String): String =
        b64(gcm(Cipher.DECRYPT_MODE, unb64(keyB64), unb64(nonceB64), unb64(aadB64), unb64(ctB64)))

    /**
     * HKDF-SHA256 with no salt and the info string's UTF-8 bytes; outLen is truncated to an Int,
     * so 32.7 asks for 32 bytes.
     */
    override fun kdf(ss: String, info: String, outLen: Double): String = b64(hkdf(unb64(ss), null, info.toByteArray(), outLen.toInt()))

    override fun kemKeypair(): String {
        val pair = MLKEMKeyPairGenerator().apply { init(MLKEMKeyGenerationParameters(rng, MLKEM)) }.generateKeyPair()
        return json("pk" to b64((pair.public as MLKEMPublicKeyParameters).encoded), "sk" to b64((pair.private as MLKEMPrivateKeyParameters).encoded))
    }

    override fun kemEncaps(pkB64: String): String {
        // ct goes to the holder of the matching secret key, who recovers the same ss through
        // kemDecaps.
        val sent = MLKEMGenerator(rng).generateEncapsulated(MLKEMPublicKeyParameters(MLKEM, unb64(pkB64)))
        return json("ct" to b64(sent.encapsulation), "ss" to b64(sent.secret))
    }

    /**
     * ML-KEM decapsulation reports no error for a wrong ciphertext; it yields a different secret,
     * so only comparing ss shows a mismatch.
     */
    override fun kemDecaps(skB64: String, ctB64: String): String =
        b64(MLKEMExtractor(MLKEMPrivateKeyParameters(MLKEM, unb64(skB64))).extractSecret(unb64(ctB64)))

    override fun oqsVersion(): String = "${BouncyCastleProvider().info}, ML-KEM-768"

    /**
     * Round trip through the three bridge methods: 1.0 only when decapsulation recovers the same
     * secret, and any exception gives 0.0.
     */
    override fun pqcSelfTest(): Double = runCatching {
        val pair = JSONObject(kemKeypair())
        val sent = JSONObject(kemEncaps(pair.getString("pk")))
        if (kemDecaps(pair.getString("sk"), sent.getString("ct")) == sent.getString("ss")) 1.0 else 0.0
    }.getOrDefault(0.0)

    override fun pqcKatSelfTest(): Double = runCatching {
        // Key pair and encapsulation from the fixed seeds d, z and m; the answer is SHA3-256(pk || ct || ss).
        val seed = { first: Int -> ByteArray(32) { (first + it).toByte() } }
        // seed(0) is the bytes 0, 1, …, 31 and seed(32) runs 32 to 63; seed(64), used below as m,
        // runs 64 to 95.
        val pair = MLKEMKeyPairGenerator().apply { init(MLKEMKeyGenerationParameters(rng, MLKEM)) }.internalGenerateKeyPair(seed(0), seed(32))
        val pk = pair.public as MLKEMPublicKeyParameters
        val sent = MLKEMGenerator(rng).internalGenerateEncapsulated(pk, seed(64))
        val ss = MLKEMExtractor(pair.private as MLKEMPrivateKeyParameters).extractSecret(sent.encapsulation)
        val answer = Hex.toHexString(digest(SHA3Digest(256), pk.encoded + sent.encapsulation + ss))
        // Passes only if decapsulation agrees with encapsulation and the hash over pk, ct and ss
        // matches the stored answer.
        if (ss.contentEquals(sent.secret) && answer == KAT_MLKEM768) 1.0 else 0.0
    }.getOrDefault(0.0)

    /**
     * Each check throws IllegalStateException with its message, which settle turns into an
     * E_SELFTEST rejection; if all pass it resolves true.
     */
    override fun cryptoSelfTest(promise: Promise) = settle(promise, "E_SELFTEST") {
        check(Hex.toHexString(digest(SHA3Digest(256), "abc".toByteArray())) ==
            "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532") { "SHA3-256 known answer failed" }
        // All-zero 16-byte key and 12-byte nonce, no AAD and 16 zero plaintext bytes; the expected
        // hex covers ciphertext plus tag, 32 bytes.
        check(Hex.toHexString(gcm(Cipher.ENCRYPT_MODE, ByteArray(16), ByteArray(12), ByteArray(0), ByteArray(16))) ==
            "0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf") { "AES-GCM known answer failed" }
        // 22 bytes of 0x0b as input key material, asking for 42 bytes of output.
        check(Hex.toHexString(hkdf(ByteArray(22) { 0x0b }, Hex.decode("000102030405060708090a0b0c"), Hex.decode("f0f1f2f3f4f5f6f7f8f9"), 42)) ==
            "3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865") { "HKDF-SHA256 known answer failed" }
        val ed = Ed25519PrivateKeyParameters(Hex.decode("9d68b2611d09c6f951f6cec145ff2f35cd9047342d34e1508eb9f3485dc22c1f"))
        check(Hex.toHexString(ed.generatePublicKey().encoded) == "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a" &&
            Hex.toHexString(sign(ed, ByteArray(0))) == "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b") {
            "Ed25519 known answer failed"
        }
        true
    }

    // ----- keys kept by the device -----

    override fun wrapSecret(secretB64: String, promise: Promise) = settle(promise, "E_WRAP") { b64(wrap(unb64(secretB64))) }

    /**
     * The first 12 bytes are read as the IV; only a blob from wrapSecret on this device opens,
     * since the Keystore key never leaves it.
     */
    override fun unwrapSecret(blobB64: String, promise: Promise) = settle(promise, "E_UNWRAP") { b64(unwrap(unb64(blobB64))) }

    // ----- device-bound identity -----

    override fun identityInstall(promise: Promise) = settle(promise, "E_IDENTITY") {
        // Makes a seed only when none exists, so repeated installs keep the same identity and
        // return the same public key.
        if (!identityFile.exists()) identityFile.writeBytes(wrap(Ed25519PrivateKeyParameters(rng).encoded))
        b64(deviceIdentity().generatePublicKey().encoded)
    }

    /**
     * Unwraps the seed from disk on every call; with no identity the rejection code is
     * E_NO_IDENTITY, not E_SIGN.
     */
    override fun identitySign(msgB64: String, promise: Promise) = settle(promise, "E_SIGN") { b64(sign(deviceIdentity(), unb64(msgB64))) }

    override fun identityWipe(promise: Promise) = settle(promise, "E_WIPE") {
        identityFile.delete()
        true
    }

    override fun sigVerify(pubB64: String, msgB64: String, sigB64: String, promise: Promise) = settle(promise, "E_VERIFY") {
        // Any decoding or key-size error counts as a failed check, so this resolves false instead
        // of rejecting.
        runCatching {
            val msg = unb64(msgB64)
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(unb64(pubB64)))
                update(msg, 0, msg.size)
                verifySignature(unb64(sigB64))
            }
        }.getOrDefault(false)
    }

    // ----- identity V2, behind a passphrase -----

    override fun identityCreateV2(displayName: String, passphrase: String, promise: Promise) = settle(promise, "E_IDENTITY") {
        // Overwrites any existing V2 record; sealV2 also removes the biometric file.
        val key = Ed25519PrivateKeyParameters(rng)
        sealV2(JSONObject().put("displayName", displayName).put("publicKey", b64(key.generatePublicKey().encoded)), key, passphrase)
        // The new identity starts unlocked, so identitySignV2 works without a separate unlock.
        unlockedKey = key
        publicV2()
    }

    override fun identityHasV2(): Boolean = v2File.exists()

    override fun identityPublicV2(promise: Promise) = settle(promise, "E_IDENTITY") { publicV2() }

    override fun identityUnlock(passphrase: String, promise: Promise) = settle(promise, "E_UNLOCK") {
        // The record's own salt and Argon2id parameters are used, so records made with other
        // settings still open.
        val record = v2()
        // unlockedKey changes only after openV2 succeeds; a wrong passphrase rejects with
        // E_BAD_PASSPHRASE and leaves the prior state.
        unlockedKey = openV2(record, passphraseKey(passphrase, record))
        true
    }

    override fun identityLock(): Boolean {
        // Drops only the in-memory key; the files stay, so a later unlock still works.
        unlockedKey = null
        return true
    }

    override fun identityIsUnlocked(): Boolean = unlockedKey != null

    /**
     * Needs an unlock, biometric unlock or identityCreateV2 earlier in this instance; otherwise
     * rejects with E_LOCKED.
     */
    override fun identitySignV2(msgB64: String, promise: Promise) = settle(promise, "E_SIGN") {
        b64(sign(unlockedKey ?: throw StegoException("E_LOCKED", "Identity is locked"), unb64(msgB64)))
    }

    override fun identityChangePassphraseV2(oldPassphrase: String, newPassphrase: String, promise: Promise) =
        settle(promise, "E_PASSPHRASE") {
            val record = v2()
            // Opens with the old passphrase, then sealV2 writes a new salt, nonce and ct into the
            // same record, keeping displayName and publicKey; biometric unlock must be enabled
            // again.
            sealV2(record, openV2(record, passphraseKey(oldPassphrase, record)), newPassphrase)
            true
        }

    override fun identityWipeV2(promise: Promise) = settle(promise, "E_WIPE") {
        // Removes both files and the in-memory key, so neither passphrase nor biometric unlock can
        // open the identity afterwards.
        v2File.delete()
        bioFile.delete()
        unlockedKey = null
        true
    }

    // ----- biometrics -----

    override fun biometricCanAuthenticate(): String =
        when (BiometricManager.from(reactApplicationContext).canAuthenticate(BIOMETRIC_STRONG)) {
            // Maps the result for strong biometrics to strings for JavaScript; any other code
            // gives unknown.
            BiometricManager.BIOMETRIC_SUCCESS -> "success"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "unavailable"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security_update_required"
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported"
            else -> "unknown"
        }

    /**
     * True as soon as any one of these build-property patterns matches.
     */
    override fun biometricIsEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.PRODUCT.startsWith("sdk")

    /**
     * Plain authentication with no CryptoObject; results go to the BiometricAuthCallback.
     */
    override fun biometricAuthenticate(_prompt: String, promise: Promise) = prompt(promise, null, BiometricAuthCallback(promise))

    override fun identityBioUnlockEnabled(): Boolean = bioFile.exists()

    override fun identitySetBioUnlockEnabled(enable: Boolean, passphrase: String, promise: Promise) {
        try {
            // Turning it off needs neither passphrase nor prompt.
            if (!enable) {
                bioFile.delete()
                promise.resolve(true)
                return
            }
            val record = v2()
            val key = passphraseKey(passphrase, record)
            // Checks the passphrase before any prompt; a wrong one rejects with E_BAD_PASSPHRASE
            // because fail prefers a StegoException's own code.
            openV2(record, key)
            // This key requires user authentication, so the cipher becomes usable only once the
            // prompt bound to it succeeds.
            val cipher = Cipher.getInstance(AES_GCM).apply { init(Cipher.ENCRYPT_MODE, keystoreKey(BIO_ALIAS, true)) }
            promptThen(promise, cipher) {
                // Stores the Argon2id key, not the seed: 12-byte IV, then 32 sealed bytes plus a
                // 16-byte tag, 60 bytes in all, later fed to openV2 as a typed passphrase's key
                // would be.
                bioFile.writeBytes(cipher.iv + cipher.doFinal(key))
                true
            }
        } catch (e: Throwable) {
            // settle is not used because the promise must stay open until the prompt's callback;
            // only failures before the prompt land here.
            fail(promise, "E_BIO", e)
        }
    }

    override fun identityUnlockWithBiometric(promise: Promise) {
        try {
            if (!bioFile.exists()) throw StegoException("E_BIO_OFF", "Biometric unlock is off")
            val blob = bioFile.readBytes()
            // The file's first 12 bytes are the IV the encrypting cipher chose.
            val cipher = Cipher.getInstance(AES_GCM)
                .apply { init(Cipher.DECRYPT_MODE, keystoreKey(BIO_ALIAS, true), GCMParameterSpec(128, blob, 0, 12)) }
            promptThen(promise, cipher) {
                // Decrypts the rest to the Argon2id key and opens the current record with it;
                // sealV2 deletes this file whenever it rewrites the record.
                unlockedKey = openV2(v2(), cipher.doFinal(blob, 12, blob.size - 12))
                true
            }
        } catch (e: Throwable) {
            fail(promise, "E_BIO", e)
        }
    }

    // ----- pairing and onion keys -----

    override fun cpaceStart(passphrase: String, verifierB64Url: String, clientSlotB64Url: String, serverSlotB64Url: String): String {
        // The secret scalar goes back to JavaScript as state and must reach cpaceFinish unchanged;
        // X25519 clamps it when used.
        val scalar = random(32)
        val generator = cpaceGenerator(passphrase, verifierB64Url, clientSlotB64Url, serverSlotB64Url)
        return json("state" to b64Url(scalar), "msg" to b64Url(x25519(scalar, generator)))
    }

    override fun cpaceFinish(
        role: Double, passphrase: String, verifierB64Url: String, clientSlotB64Url: String,
        serverSlotB64Url: String, stateB64Url: String, peerMessageB64Url: String,
    ): String {
        val scalar = unb64Url(stateB64Url)
        // Recomputes this side's message, so the passphrase, verifier and slots must match those
        // given to cpaceStart.
        val own = x25519(scalar, cpaceGenerator(passphrase, verifierB64Url, clientSlotB64Url, serverSlotB64Url))
        val peer = unb64Url(peerMessageB64Url)
        val k = x25519(scalar, peer)
        require(k.any { it != 0.toByte() }) { "CPace: the shared point is the neutral element" }
        // Role 0 puts this side's message first and any other role puts the peer's first; both
        // sides hash the same order only if their roles differ.
        val (ya, yb) = if (role.toInt() == 0) own to peer else peer to own
        // Both associated-data fields are empty, each still encoded by lv as a single zero length
        // byte.
        val none = ByteArray(0)
        // The 64-byte SHA-512 result is returned in standard Base64, unlike the URL-safe inputs.
        return b64(digest(SHA512Digest(), lv(CPACE_DSI + "_ISK".toByteArray(), unb64Url(verifierB64Url), k) + lv(ya, none) + lv(yb, none)))
    }

    override fun onionKeygen(): String {
        val seed = Ed25519PrivateKeyParameters(rng)
        val pub = seed.generatePublicKey().encoded
        // Tor's expanded secret key: SHA-512 of the seed, its scalar half clamped.
        val expanded = digest(SHA512Digest(), seed.encoded)
        expanded[0] = (expanded[0].toInt() and 248).toByte()
        expanded[31] = (expanded[31].toInt() and 63 or 64).toByte()
        val version = byteArrayOf(3)
        // The two-byte checksum ties the public key and version byte 3 to the address.
        val checksum = digest(SHA3Digest(256), ".onion checksum".toByteArray() + pub + version).copyOf(2)
        // 32 key bytes, 2 checksum bytes and 1 version byte make 35 bytes, which Base32 turns into
        // 56 characters without padding; key holds the 64-byte expanded key, not the seed.
        return json("onion" to Base32.toBase32String(pub + checksum + version).lowercase(), "key" to "ED25519-V3:" + b64(expanded))
    }

    // ----- helpers -----

    private class StegoException(val code: String, message: String) : Exception(message)

    /**
     * Inline, so the block throws straight into this catch; its return value resolves the promise,
     * and any Throwable, Errors included, rejects it.
     */
    private inline fun settle(promise: Promise, code: String, block: () -> Any?) {
        try {
            promise.resolve(block())
        } catch (e: Throwable) {
            fail(promise, code, e)
        }
    }

    private fun fail(promise: Promise, code: String, e: Throwable) {
        Log.e(TAG, code, e)
        // A StegoException's own code overrides the caller's; other errors use the caller's code,
        // with toString when they carry no message.
        val stego = e as? StegoException
        promise.reject(stego?.code ?: code, e.message ?: e.toString(), e)
    }

    /**
     * A fresh array of n bytes from the shared SecureRandom; a negative n throws.
     */
    private fun random(n: Int) = ByteArray(n).also(rng::nextBytes)

    /**
     * NO_WRAP keeps the output on one line; unb64 uses the same flag, so the two round-trip.
     */
    private fun b64(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    private fun unb64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

    private fun b64Url(data: ByteArray): String = Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * URL-safe alphabet without padding, as the CPace arguments and state use.
     */
    private fun unb64Url(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Every value is a string, so binary fields pass through b64 or b64Url first.
     */
    private fun json(vararg pairs: Pair<String, String>): String = JSONObject(mapOf(*pairs)).toString()

    /**
     * Callers pass a new Digest each time; the output length is the digest's size, 32 bytes for
     * SHA3-256 and 64 for SHA-512.
     */
    private fun digest(digest: Digest, data: ByteArray) =
        ByteArray(digest.digestSize).also {
            digest.update(data, 0, data.size)
            digest.doFinal(it, 0)
        }

    private fun hkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray, length: Int) =
        ByteArray(length).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info)) }.generateBytes(it, 0, length) }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance(AES_GCM).run {
            // The 128-bit tag is appended when encrypting and expected at the end of data when
            // decrypting; AAD must be set before doFinal.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(data)
        }

    private fun sign(key: Ed25519PrivateKeyParameters, msg: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, key)
            update(msg, 0, msg.size)
            generateSignature()
        }

    /** The Keystore's AES key under [alias], made on first use; it never leaves the Keystore. */
    private fun keystoreKey(alias: String, biometric: Boolean): SecretKey {
        // AndroidKeyStore needs load(null) before lookups; an existing key under the alias is
        // returned as is.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as SecretKey?)?.let { return it }
        // The biometric flag matters only when the key is first made; a key already under the
        // alias keeps its original settings.
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(biometric)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply { init(spec) }.generateKey()
    }

    /** IV (12 bytes) followed by the ciphertext and tag. */
    private fun wrap(secret: ByteArray): ByteArray =
        Cipher.getInstance(AES_GCM).run {
            // No IV is passed, so the Keystore picks a random 12-byte one, read back through iv
            // and put in front; a 32-byte secret becomes 60 bytes.
            init(Cipher.ENCRYPT_MODE, keystoreKey(WRAP_ALIAS, false))
            iv + doFinal(secret)
        }

    private fun unwrap(blob: ByteArray): ByteArray =
        Cipher.getInstance(AES_GCM).run {
            // Bytes 0 to 11 are the IV and the rest is ciphertext with tag; a blob sealed under
            // another key fails the tag check.
            init(Cipher.DECRYPT_MODE, keystoreKey(WRAP_ALIAS, false), GCMParameterSpec(128, blob, 0, 12))
            doFinal(blob, 12, blob.size - 12)
        }

    private fun deviceIdentity(): Ed25519PrivateKeyParameters {
        if (!identityFile.exists()) throw StegoException("E_NO_IDENTITY", "No identity installed")
        return Ed25519PrivateKeyParameters(unwrap(identityFile.readBytes()))
    }

    private fun v2(): JSONObject {
        if (!v2File.exists()) throw StegoException("E_NO_IDENTITY", "No V2 identity")
        return JSONObject(v2File.readText())
    }

    /**
     * Exposes only displayName and publicKey, never salt, nonce or ct.
     */
    private fun publicV2(): String = v2().let { json("displayName" to it.getString("displayName"), "publicKey" to it.getString("publicKey")) }

    /** The AES key that Argon2id derives from the passphrase with the record's salt and parameters. */
    private fun passphraseKey(passphrase: String, record: JSONObject): ByteArray {
        // A record missing any of these fields makes JSONObject throw, rejecting under the
        // caller's code.
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withSalt(unb64(record.getString("salt")))
            .withMemoryAsKB(record.getInt("memoryKiB"))
            .withIterations(record.getInt("iterations"))
            .withParallelism(record.getInt("parallelism"))
            .build()
        // The passphrase's UTF-8 bytes are stretched to 32 bytes, an AES-256 key for gcm.
        return ByteArray(32).also { Argon2BytesGenerator().apply { init(params) }.generateBytes(passphrase.toByteArray(), it) }
    }

    /** Stores [key] under [passphrase] with a new salt and nonce; a biometric copy of the old key is dropped. */
    private fun sealV2(record: JSONObject, key: Ed25519PrivateKeyParameters, passphrase: String) {
        // The parameters go into the record before passphraseKey reads them, so the new salt is
        // the one used; 19456 KiB is 19 MiB.
        record.put("kdf", "argon2id").put("salt", b64(random(16))).put("memoryKiB", 19456).put("iterations", 2).put("parallelism", 1)
        val nonce = random(12)
        // The publicKey string is the AAD, so editing it in the file makes openV2 fail as a wrong
        // passphrase would.
        val sealed = gcm(Cipher.ENCRYPT_MODE, passphraseKey(passphrase, record), nonce, record.getString("publicKey").toByteArray(), key.encoded)
        v2File.writeText(record.put("nonce", b64(nonce)).put("ct", b64(sealed)).toString())
        // The biometric file holds the previous Argon2id key, which cannot open the ct sealed
        // under the new salt.
        bioFile.delete()
    }

    private fun openV2(record: JSONObject, key: ByteArray): Ed25519PrivateKeyParameters =
        try {
            Ed25519PrivateKeyParameters(gcm(Cipher.DECRYPT_MODE, key, unb64(record.getString("nonce")),
                record.getString("publicKey").toByteArray(), unb64(record.getString("ct"))))
        } catch (e: AEADBadTagException) {
            // Only a failed tag maps to E_BAD_PASSPHRASE, which also covers a changed nonce, ct or
            // publicKey; other errors pass through.
            throw StegoException("E_BAD_PASSPHRASE", "Wrong passphrase")
        }

    private fun prompt(promise: Promise, cipher: Cipher?, callback: BiometricPrompt.AuthenticationCallback) {
        // Needs a FragmentActivity in front; without one the promise is rejected at once and no
        // prompt appears.
        val activity = reactApplicationContext.currentActivity as? FragmentActivity
            ?: return promise.reject("E_BIO", "No activity to show the biometric prompt on")
        // BiometricPrompt is built and shown on the main thread, and the main executor delivers
        // its callbacks there too.
        UiThreadUtil.runOnUiThread {
            // A negative button is required when only strong biometrics are allowed and device
            // credentials are not.
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("ValviNo")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .build()
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            if (cipher == null) prompt.authenticate(info) else prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        }
    }

    /** Prompts with [cipher] bound to the authentication; on success settles [promise] with [then]. */
    private fun promptThen(promise: Promise, cipher: Cipher, then: () -> Any?) =
        prompt(promise, cipher, object : BiometricPrompt.AuthenticationCallback() {
            // Runs the stored action inside settle, so an exception there still rejects, with
            // E_BIO or its own code.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = settle(promise, "E_BIO", then)

            // Cancel, lockout and other errors reject with the system's message; failed matches
            // are not handled, so the prompt stays open for another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = promise.reject("E_BIO", errString.toString())
        })

    private fun x25519(scalar: ByteArray, u: ByteArray) = ByteArray(32).also { X25519.scalarMult(scalar, 0, u, 0, it, 0) }

    /** CPace's generator: Elligator2 of SHA-512(lv_cat(DSI, PRS, zero padding, CI, sid)), its first 32 bytes. */
    private fun cpaceGenerator(passphrase: String, verifierB64Url: String, clientSlotB64Url: String, serverSlotB64Url: String): ByteArray {
        val prs = passphrase.toByteArray()
        // Pads so the leading fields fill one 128-byte SHA-512 block: for PRS "abc", lv(DSI, prs)
        // is 1+8+1+3 = 13 bytes, padding 114, plus its length byte makes 128; long passphrases get
        // none.
        val padding = ByteArray(maxOf(0, 128 - 1 - lv(CPACE_DSI, prs).size))
        // CI is the client slot followed by the server slot; the verifier serves as sid.
        val ci = unb64Url(clientSlotB64Url) + unb64Url(serverSlotB64Url)
        val hash = digest(SHA512Digest(), lv(CPACE_DSI, prs, padding, ci, unb64Url(verifierB64Url)))
        return elligator2(hash.copyOf(32))
    }

    /** Elligator2 (RFC 9380, Z = 2) on Curve25519: the u-coordinate for a field element given little-endian. */
    private fun elligator2(r: ByteArray): ByteArray {
        // Reverses to big-endian and clears the top bit of the last input byte, so u is below
        // 2^255.
        val u = BigInteger(1, r.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() })
        val a = BigInteger.valueOf(486662)
        // d is 1 + 2u² mod p; when it is zero, x1 falls back to -A.
        val d = (BigInteger.ONE + BigInteger.TWO * u * u).mod(P)
        val x1 = if (d.signum() == 0) a.negate().mod(P) else (a.negate() * d.modInverse(P)).mod(P)
        val gx1 = (x1 * (x1 * x1 + a * x1 + BigInteger.ONE)).mod(P)
        // Euler's test gives 0 or 1 when gx1 is a square, so x1 is kept; otherwise the other
        // candidate, -x1 - A, is used.
        val x = if (gx1.modPow((P - BigInteger.ONE).shiftRight(1), P) <= BigInteger.ONE) x1 else (x1.negate() - a).mod(P)
        // Writes x back little-endian; x is below p, so 32 bytes hold it.
        return ByteArray(32) { x.shiftRight(8 * it).toByte() }
    }

    /** CPace's lv_cat: each part preceded by its length in LEB128. */
    private fun lv(vararg parts: ByteArray): ByteArray =
        parts.fold(ByteArray(0)) { out, part ->
            var length = part.size
            // A 300-byte part gets prefix 0xAC 0x02: 300 & 0x7f is 44 with the continuation bit,
            // then 2; an empty part still gets one 0x00 since the loop runs at least once.
            var prefix = ByteArray(0)
            do {
                val low = length and 0x7f
                length = length ushr 7
                prefix += (if (length != 0) low or 0x80 else low).toByte()
            } while (length != 0)
            out + prefix + part
        }

    companion object {
        const val NAME = NativeStegoCoreSpec.NAME
        private const val TAG = "StegoCoreModule"
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Separate aliases keep the wrap key usable without a prompt while the biometric key
         * requires authentication.
         */
        private const val WRAP_ALIAS = "stego_wrap"
        private const val BIO_ALIAS = "stego_bio_unlock"
        private val MLKEM = MLKEMParameters.ml_kem_768
        /**
         * Domain prefix for the generator hash and, with _ISK appended, for the session key.
         */
        private val CPACE_DSI = "CPace255".toByteArray()
        /**
         * The Curve25519 field prime 2^255 - 19 used by elligator2.
         */
        private val P = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
        private const val KAT_MLKEM768 = "f0ae2fd30f9058a3a563bf6e150b44be8bd68318860a8c8506300f61dd7a4392"
    }
}
