package com.valvino.messenger.stego;

/**
 * Reserved placeholder; holds no code.
 */
public abstract class ReservedStegoE {}
