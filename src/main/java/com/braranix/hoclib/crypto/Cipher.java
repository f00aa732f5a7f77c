package com.braranix.hoclib.crypto;

/**
 * Encrypts request bodies, decrypts replies and gives the Authorization token of the SDK's POST
 * requests. The SDK's key and token are not part of this source tree, so nothing can be
 * encrypted, decrypted or signed: every method gives an empty string, and a POST carries no
 * readable body or valid token.
 */
public final class Cipher
{
    public Cipher()
    {
    }

    public final String encrypt(String plain)
    {
        return "";
    }

    public final String decrypt(String cipherText)
    {
        return "";
    }

    public final String token()
    {
        return "";
    }
}
