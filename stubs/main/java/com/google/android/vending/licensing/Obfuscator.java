// Stand-in for com.google.android.vending.licensing.Obfuscator (Google Play Licensing library):
// reversible encoding of stored licence data, tied to a key.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
