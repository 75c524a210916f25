/*
 * Chooses a security provider for each Cipher, Signature, MessageDigest, KeyPairGenerator and
 * SecureRandom that the JSSE code asks for. The name-based entry points first check their static
 * caches, then FIPS mode, then the vendor-platform flag, and then whether a preferred provider is
 * registered, falling back to Providers.getProviderName(). Ciphers remember a provider name per
 * algorithm, key-pair generators are cached as objects, and a single SecureRandom is kept once
 * created. For key-based ciphers and signatures, the concrete class of the private key decides the
 * provider, and PKCS#11 keys are refused in FIPS mode. Provider names, property keys and messages
 * all pass through decodeString.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides methods for creating <em>SecureRandom, MessageDigest, Cipher, Signature</em>, and <em>KeyPairGenerator</em>
 * objects. The primary function of this class is to encapsulate the platform-specific logic for choosing a provider
 * for getting these objects.
 */
final class JsseCryptoProviders {

    /**
     * Every debug print in this class first checks that this logger is non-null and then asks
     * JsseDebug.isEnabled with a decoded option name, so nothing is printed unless that option is
     * on.
     */
    private static final JsseDebug debugLog = JsseDebug.getInstance(decodeString(""));

    // A single SecureRandom is created and then shared by all callers.
    private static SecureRandom secureRandomCache = null;

    // Maps algorithm names to the name of the provider that supplied them.
    private static HashMap cipherCache = new HashMap();

    // Maps algorithm names to KeyPairGenerator objects.
    private static HashMap keyPairGeneratorCache = new HashMap();

    /**
     * Read from a system property once, when the class is initialised; later changes to the
     * property have no effect here.
     */
    static final String platformName = System.getProperty(decodeString(""));

    /**
     * Also read once at class initialisation and used only to compute isIbmVendorPlatform.
     */
    static final String vendorName = System.getProperty(decodeString(""));

    static final String stringConstantH = "";

    static final String stringConstantI = "";

    static final String stringConstantJ = "";

    static final String stringConstantK = "";

    static final String stringConstantL = "";

    static final String stringConstantM = "";

    static final String stringConstantN = "";

    static final String stringConstantO = "";

    static final String stringConstantP = "";

    static final String stringConstantQ = "";

    static final String stringConstantR = "";

    static final String stringConstantS = "";

    /**
     * True only when the vendor matches one of three decoded names and the platform matches one of
     * two. It is fixed at class load and selects the platform-provider branch in the cipher,
     * digest, key-pair and random lookups.
     */
    static final boolean isIbmVendorPlatform = (vendorName.equals(decodeString(""))
            || vendorName.equals(decodeString("")) || vendorName.equals(decodeString("")))
            && (platformName.equals(decodeString("")) || platformName.equals(decodeString("")));

    /**
     * All members are static, so no instance is ever created.
     */
    private JsseCryptoProviders() {
    }

    /**
     * Returns a new Cipher object for the algorithm. Once a provider has supplied the algorithm, that provider is
     * remembered and used for later calls.
     */
    static Cipher getCipherByName(String algorithm) throws NoSuchAlgorithmException {
        // The first lookup for an algorithm goes through the FIPS, vendor and preferred-provider
        // checks. The provider that succeeds is stored in cipherCache, so later calls skip that
        // selection and build a new Cipher from the stored provider name.
        Cipher cipher = null;

        // Only the provider name is cached, not the Cipher, so each caller gets its own Cipher
        // object with its own state.
        if (cipherCache.containsKey(algorithm)) {

            try {
                // A cached provider that now fails is not retried against the default provider.
                // The failure is reported and thrown, so a cache entry stays fixed for the life of
                // the class.
                cipher = Cipher.getInstance(algorithm, (String) cipherCache.get(algorithm));
                if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("")
                            + algorithm + decodeString("") + cipher.getProvider().getName());
                }
                return cipher;
            } catch (Exception e) {
                String currentCipherMessage = decodeString("") + algorithm +
                decodeString("");
                // This message is printed whether or not debugging is on, and the original
                // exception is not attached to the thrown one.
                System.out.println(currentCipherMessage);
                throw new NoSuchAlgorithmException(currentCipherMessage);

            }

        }

        //
        // Check if we're FIPS
        //
        if (Providers.isFipsMode()) {
            // In FIPS mode only the default provider is tried, and a failure there throws with no
            // further fallback.
            return getCipherDefaultProvider(algorithm);
        }

        //
        // On an IBM vendor platform, use the platform provider if it is installed.
        //
        if (isIbmVendorPlatform) {
            // When the decoded platform provider is not registered with Security, the default
            // provider is used directly instead of going through the trial path.
            if (Security.getProvider(decodeString("")) == null) {
                return getCipherDefaultProvider(algorithm);
            }
            // getCipherForProvider falls back to the default provider itself if this provider
            // cannot supply the algorithm.
            return getCipherForProvider(algorithm, decodeString(""));

        }

        //
        // Otherwise try the preferred provider first, then the default provider.
        //

        if (Security.getProvider(decodeString("")) == null) {
            // Same registration check as the vendor branch, but for the general preferred
            // provider.
            return getCipherDefaultProvider(algorithm);
        }
        return getCipherForProvider(algorithm, decodeString(""));

    }

    /**
     * On success, the default provider's name goes into cipherCache, so later calls for this
     * algorithm reach it through the cache. Any exception is turned into NoSuchAlgorithmException,
     * and the cause is dropped.
     */
    private static Cipher getCipherDefaultProvider(String algorithm) throws NoSuchAlgorithmException {
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(algorithm, Providers.getProviderName());
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm
                        + decodeString("") + Providers.getProviderName());
            }

            // Caching happens only after getInstance succeeds, so a failed algorithm is looked up
            // in full again on the next call.
            cipherCache.put(algorithm, Providers.getProviderName());

        } catch (Exception e) {

            throw new NoSuchAlgorithmException(decodeString("") + algorithm +
            decodeString(""));

        }

        return cipher;
    }

    /**
     * Tries the named provider and, for two decoded algorithm names, proves it with a trial
     * encryption. The provider is cached only if both steps succeed; otherwise the work goes to
     * getCipherDefaultProvider.
     */
    private static Cipher getCipherForProvider(String algorithm, String provider) throws NoSuchAlgorithmException {

        Cipher cipher = null;

        // Try to get an instance from the desired provider
        // If it fails, then try the default provider.
        try {
            // A missing provider or algorithm throws here and reaches the outer catch, which falls
            // back to the default provider.
            cipher = Cipher.getInstance(algorithm, provider);

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm
                        + decodeString("") + provider);
            }

            //
            // For these algorithms, run a trial encryption to check that the
            // provider really works before it is remembered.
            //
            if (algorithm.equals(decodeString(""))
                    || algorithm.equals(decodeString(""))) {

                try {

                    // An 8-byte IV for the trial encryption. Its value only has to let init
                    // succeed; the output is discarded.
                    byte iv[] = { 0, 1, 2, 3, 4, 5, 6, 7 };
                    SecretKeySpec key = null;
                    // This call can fill the shared secureRandomCache as a side effect, so the
                    // first cipher trial may fix which SecureRandom the whole class uses
                    // afterwards.
                    SecureRandom rnd = getSecureRandom(decodeString(""));
                    // The first of the two algorithms gets an 8-byte key; the other gets 24 bytes,
                    // made by repeating the 0 to 7 pattern three times.
                    if (algorithm.equals(decodeString(""))) {
                        byte bytes[] = { 0, 1, 2, 3, 4, 5, 6, 7 };
                        key = new SecretKeySpec(bytes, decodeString(""));
                    } else {
                        byte bytes[] = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1,
                                2, 3, 4, 5, 6, 7 };
                        key = new SecretKeySpec(bytes, decodeString(""));
                    }

                    // Encrypt mode with the test key, IV and random source; a provider that cannot
                    // handle these parameters fails here.
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv), rnd);

                    // doFinal with no input still makes the provider run a complete encryption
                    // pass, and the result is ignored.
                    cipher.doFinal();

                } catch (Exception e) {

                    if (debugLog != null
                            && JsseDebug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString("")
                                + algorithm + decodeString("") + provider);
                    }
                    // A failed trial falls back to the default provider. Because the return
                    // happens before cipherCache.put, this provider is never remembered for the
                    // algorithm.
                    return getCipherDefaultProvider(algorithm);
                }
            }

            // Reached only after getInstance and, where it applies, the trial both succeed, so
            // only a provider that worked is cached.
            cipherCache.put(algorithm, provider);

        } catch (Exception e) {
            // Any failure of the named provider, including a missing provider, goes to the default
            // provider instead of propagating.
            return getCipherDefaultProvider(algorithm);
        }
        return cipher;

    }

    /**
     * Determines the Cipher object that corresponds to the algorithm and the type of the PrivateKey object, and returns
     * that Cipher object.
     */
    static Cipher getCipher(String algorithm, PrivateKey myPrivateKey)
            throws NoSuchAlgorithmException {

        Cipher cipher = null;
        // The key's algorithm name picks the branch. Anything that does not match the first
        // decoded name, ignoring case, goes to the second branch and must match one of its class
        // checks or be rejected.
        String certType = myPrivateKey.getAlgorithm();
        String provider = null;

        try {

            //
            // RSA...
            if (certType.equalsIgnoreCase(decodeString(""))) {

                // A PKCS#11 RSA key is routed to a fixed decoded provider name. In FIPS mode that
                // path is refused before any Cipher is built.
                if (myPrivateKey instanceof PKCS11RSAPrivateKey) {
                    provider = decodeString("");
                    if (Providers.isFipsMode()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }

                else if (myPrivateKey instanceof RSAPrivateKey) {

                    if (isIbmVendorPlatform) {

                        // On the vendor platform, one specific key class, matched by its exact
                        // class name, gets a dedicated provider. Other RSA keys use the default
                        // provider.
                        if (myPrivateKey.getClass().getName().equals(decodeString(""))) {
                            provider = decodeString("");
                            if (Providers.isFipsMode()) {
                                throw new NoSuchAlgorithmException(decodeString(""));
                            }
                        } else {
                            provider = Providers.getProviderName();
                        }

                    } else {
                        provider = Providers.getProviderName();
                    }

                }

                else {
                    // An RSA-named key that is neither PKCS#11 nor an RSAPrivateKey cannot be
                    // mapped to a provider.
                    throw new NoSuchAlgorithmException(decodeString("") + myPrivateKey);
                }

                // The provider chosen above is used directly, with no fallback and no caching,
                // unlike getCipherByName.
                cipher = Cipher.getInstance(algorithm, provider);

            }

            //
            // DSA...
            else {

                // PKCS#11 is checked first: a PKCS#11 key class that also implements DSAPrivateKey
                // would otherwise be sent to the default provider.
                if (myPrivateKey instanceof PKCS11DSAPrivateKey) {
                    provider = decodeString("");
                    if (Providers.isFipsMode()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                } else if (myPrivateKey instanceof DSAPrivateKey) {
                    provider = Providers.getProviderName();
                } else if (myPrivateKey.getClass().getName().equals(decodeString(""))) {
                    provider = decodeString("");
                    if (Providers.isFipsMode()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                } else {
                    throw new NoSuchAlgorithmException(decodeString("") +
                    myPrivateKey);
                }

                cipher = Cipher.getInstance(algorithm, provider);

            }

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + certType
                        + decodeString("") + provider);
            }

        } catch (Exception e) {

            // Every failure in the try block ends here, including the NoSuchAlgorithmExceptions
            // thrown above. They all become one generic message, and the original text is printed
            // only when debugging is on.
            String currentCipherMessage = decodeString("") + algorithm +
            decodeString("");

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                if (e.getMessage() != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(currentCipherMessage);
            }
            throw new NoSuchAlgorithmException(currentCipherMessage);
        }

        return cipher;
    }

    /**
     * Returns a new Signature object for the specified algorithm. The call to Signature.getInstance is made directly to
     * the default provider without making any additional calls.
     *
     * @param algorithm
     *            the algorithm for which a signature object is to be returned.
     * @exception NoSuchAlgorithmException
     *                if a signature object of this type is not available from the default provider.
     * @return the requested signature object.
     */
    static Signature getSignatureByName(String algorithm) throws NoSuchAlgorithmException {

        Signature signature = null;

        try {

            // No cache and no fallback: every call asks the default provider for a new Signature.
            signature = Signature.getInstance(algorithm, Providers.getProviderName());
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("")
                        + algorithm
                        + decodeString("")
                        + Providers.getProviderName());
            }

        } catch (Exception e) {

            // The exception names the algorithm and the provider but does not carry the original
            // cause.
            throw new NoSuchAlgorithmException(decodeString("") + algorithm + decodeString("") +
            Providers.getProviderName());
        }

        return signature;
    }

    /**
     * Returns a new Signature object for the specified algorithm and the type of the private key.
     */
    static Signature getSignature(PrivateKey myPrivateKey, String signatureAlgorithm)
            throws NoSuchAlgorithmException {

        Signature signature = null;
        // Picks the provider from the key in the same way as getCipher, but leaves the algorithm
        // out of the checks so that one Signature lookup covers both branches.
        String certType = myPrivateKey.getAlgorithm();
        String provider = null;

        try {

            //
            // RSA...
            if (certType.equalsIgnoreCase(decodeString(""))) {

                // PKCS#11 RSA keys go to the fixed decoded provider and are refused in FIPS mode,
                // as in getCipher.
                if (myPrivateKey instanceof PKCS11RSAPrivateKey) {
                    provider = decodeString("");
                    if (Providers.isFipsMode()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }

                else if (myPrivateKey instanceof RSAPrivateKey) {
                    if (isIbmVendorPlatform) {
                        // Exact class-name match on the vendor platform, mirroring getCipher. Any
                        // other RSAPrivateKey uses the default provider.
                        if (myPrivateKey.getClass().getName().equals(decodeString(""))) {
                            provider = decodeString("");
                            if (Providers.isFipsMode()) {
                                throw new NoSuchAlgorithmException(decodeString(""));
                            }
                        } else {
                            provider = Providers.getProviderName();
                        }

                    } else {
                        provider = Providers.getProviderName();
                    }

                }

                else {
                    throw new NoSuchAlgorithmException(decodeString("") + myPrivateKey);
                }

            }

            //
            // DSA...
            else {

                // PKCS#11 DSA keys are tested before the general DSAPrivateKey interface, so the
                // token provider takes priority.
                if (myPrivateKey instanceof PKCS11DSAPrivateKey) {
                    provider = decodeString("");
                    if (Providers.isFipsMode()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                } else if (myPrivateKey instanceof DSAPrivateKey) {
                    provider = Providers.getProviderName();
                } else if (myPrivateKey.getClass().getName().equals(decodeString(""))) {
                    provider = decodeString("");
                    if (Providers.isFipsMode()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                } else {
                    throw new NoSuchAlgorithmException(decodeString("") +
                    myPrivateKey);
                }

            }

            //
            // At this point we've figured out the provider, so
            // call getInstance()
            //
            signature = Signature.getInstance(signatureAlgorithm, provider);
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + signatureAlgorithm
                        + decodeString("") + provider);
            }

        } catch (Exception e) {

            // Failures are collapsed into a single NoSuchAlgorithmException, and the underlying
            // message is printed only under debug.
            String currentCipherMessage = decodeString("") +
            signatureAlgorithm + decodeString("") + Providers.getProviderName();
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                if (e.getMessage() != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(currentCipherMessage);
            }
            throw new NoSuchAlgorithmException(currentCipherMessage);
        }
        return signature;
    }

    /**
     * Gets a <em>MessageDigest</em> object from the default provider.
     */
    static MessageDigest getMessageDigest() {

        // Always uses the default provider. Failures come back as unchecked RuntimeExceptions from
        // getMessageDigestForProvider, so this method declares no checked exception.
        return getMessageDigestForProvider(decodeString(""), Providers.getProviderName());
    }

    /**
     * Gets a <em>MessageDigest</em> object, using the platform provider on an IBM vendor platform when it is
     * installed.
     */
    static MessageDigest getDefaultMessageDigest() {

        // Digest...
        if (isIbmVendorPlatform) {
            // Registration is checked before FIPS mode. With the platform provider absent, even a
            // FIPS run gets the default provider and no exception.
            if (Security.getProvider(decodeString("")) == null) {
                return getMessageDigestForProvider(decodeString(""), Providers.getProviderName());
            }

            // Reached only when the platform provider is registered, so in FIPS mode this
            // combination throws instead of falling back to the default provider.
            if (Providers.isFipsMode()) {
                throw new RuntimeException(decodeString(""));
            }

            // Both the algorithm and the provider are decoded constants here; the default path
            // below asks for a different decoded algorithm name.
            return getMessageDigestForProvider(decodeString(""), decodeString(""));
        }

        return getMessageDigestForProvider(decodeString(""), Providers.getProviderName());
    }

    /**
     * Creates a new MessageDigest on every call with no caching. Both checked lookup failures are
     * rethrown as RuntimeException with the cause kept, so callers never have to catch them.
     */
    private static MessageDigest getMessageDigestForProvider(String algorithm, String provider) {

        MessageDigest digest = null;
        try {

            digest = MessageDigest.getInstance(algorithm, provider);
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm
                        + decodeString("") + provider);
            }
        } catch (NoSuchAlgorithmException exp) {

            String currentCipherMessage = decodeString("") + algorithm +
            decodeString("") + provider;

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(currentCipherMessage);
            }
            // The missing-algorithm case and the missing-provider case below produce different
            // messages, so the log shows which lookup failed.
            throw new RuntimeException(decodeString("") + algorithm
                    + decodeString(""), exp);
        } catch (NoSuchProviderException exp) {

            String currentCipherMessage = decodeString("") + provider;

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(currentCipherMessage);
            }
            throw new RuntimeException(decodeString("") + provider,
                    exp);
        }

        return digest;
    }

    /**
     * Returns a KeyPairGenerator object for the algorithm, choosing the provider in the same order as for ciphers.
     *
     * @param algorithm
     *            - the algorithm for the key generator
     * @exception NoSuchAlgorithmException
     *                - if a key-pair generator using the requested algorithm is missing.
     * @return a KeyPairGenerator object.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {

        KeyPairGenerator keyPairGenerator = null;

        // The cache holds the generator object itself, so every caller asking for this algorithm
        // gets the same KeyPairGenerator instance, including any initialisation another caller
        // applied to it.
        if (keyPairGeneratorCache.containsKey(algorithm)) {

            keyPairGenerator = (KeyPairGenerator) keyPairGeneratorCache.get(algorithm);
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm
                        + decodeString("")
                        + keyPairGenerator.getProvider().getName());
            }

            return keyPairGenerator;

        }

        //
        // Check if we're FIPS
        //
        if (Providers.isFipsMode()) {
            // In FIPS mode only the default provider is tried, and its failure propagates.
            return getDefaultKeyPairGenerator(algorithm);
        }

        //
        // On an IBM vendor platform, use the platform provider if it is installed.
        //
        if (isIbmVendorPlatform) {

            // If the platform provider is not registered, skip it and use the default.
            if (Security.getProvider(decodeString("")) == null) {
                return getDefaultKeyPairGenerator(algorithm);
            }
            // getKeyPairGeneratorForProvider caches on success and drops to the default provider
            // on any failure.
            return getKeyPairGeneratorForProvider(algorithm, decodeString(""));

        }

        //
        // Otherwise try the preferred provider first, then the default provider.
        //
        if (Security.getProvider(decodeString("")) == null) {
            // Same fallback for the general preferred provider when it is not registered.
            return getDefaultKeyPairGenerator(algorithm);
        }
        return getKeyPairGeneratorForProvider(algorithm, decodeString(""));

    }

    /**
     * Last step of the key-pair lookup. Success is cached under the algorithm name, and failure is
     * thrown as NoSuchAlgorithmException naming the default provider.
     */
    private static KeyPairGenerator getDefaultKeyPairGenerator(String algorithm)
            throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = null;

        try {
            keyPairGenerator = KeyPairGenerator.getInstance(algorithm, Providers.getProviderName());

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm +
                decodeString("") + Providers.getProviderName());
            }

            // Once this entry exists, getKeyPairGenerator returns it before checking FIPS mode or
            // providers again.
            keyPairGeneratorCache.put(algorithm, keyPairGenerator);

        } catch (Exception e) {

            throw new NoSuchAlgorithmException(decodeString("") + algorithm +
            decodeString("") + Providers.getProviderName());

        }

        return keyPairGenerator;
    }

    /**
     * Unlike the cipher path there is no trial operation; a successful getInstance is enough to
     * cache the generator.
     */
    private static KeyPairGenerator getKeyPairGeneratorForProvider(String algorithm, String provider)
            throws NoSuchAlgorithmException {

        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(algorithm, provider);

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm +
                decodeString("") + provider);
            }
            // Cached only when getInstance succeeded, so a provider that failed is never stored.
            keyPairGeneratorCache.put(algorithm, keyPairGenerator);

        } catch (Exception e) {

            // In the case of an exception, try the default provider...
            return getDefaultKeyPairGenerator(algorithm);
        }
        return keyPairGenerator;
    }

    /**
     * Returns a secure random number generator. The first generator obtained is kept and returned on every later
     * call.
     *
     * @return a secure random number generator.
     */
    static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {

        // Once set, the cached generator is returned whatever algorithm is passed, so the first
        // successful call fixes the algorithm and provider for every later caller.
        if (secureRandomCache != null) {
            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm
                        + decodeString("")
                        + secureRandomCache.getProvider().getName());
            }
            return secureRandomCache;
        }

        // Check if we're FIPS
        //
        if (Providers.isFipsMode()) {
            // In FIPS mode only the default provider is used, and its failure propagates.
            return getDefaultSecureRandom(algorithm);
        }

        //
        // On an IBM vendor platform, use the platform provider if it is installed.
        //
        if (isIbmVendorPlatform) {

            // An unregistered platform provider means the default provider is used.
            if (Security.getProvider(decodeString("")) == null) {
                return getDefaultSecureRandom(algorithm);
            }
            // Falls back to the default provider inside getSecureRandomForProvider if this lookup
            // fails.
            return getSecureRandomForProvider(algorithm, decodeString(""));

        }

        //
        // Otherwise try the preferred provider first, then the default provider.
        //
        if (Security.getProvider(decodeString("")) == null) {
            // Same registration check for the general preferred provider.
            return getDefaultSecureRandom(algorithm);
        }
        return getSecureRandomForProvider(algorithm, decodeString(""));

    }

    /**
     * Writes the shared field before returning it, so a success here fills the cache that
     * getSecureRandom checks first.
     */
    private static SecureRandom getSecureRandomForProvider(String algorithm, String provider)
            throws NoSuchAlgorithmException {
        try {

            secureRandomCache = SecureRandom.getInstance(algorithm, provider);

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm +
                decodeString("") + provider);
            }
            return secureRandomCache;

        } catch (Exception e) {
            // Any failure, including a missing algorithm at this provider, retries with the
            // default provider.
            return getDefaultSecureRandom(algorithm);
        }

    }

    /**
     * Final fallback for random generators. Success fills secureRandomCache; failure throws and
     * leaves the cache unchanged, so the next call goes through selection again.
     */
    private static SecureRandom getDefaultSecureRandom(String algorithm)
            throws NoSuchAlgorithmException {
        try {

            secureRandomCache = SecureRandom.getInstance(algorithm, Providers.getProviderName());

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm +
                decodeString("") + Providers.getProviderName());
            }
            return secureRandomCache;

        } catch (Exception e) {

            String currentCipherMessage = decodeString("") + algorithm +
            decodeString("") + Providers.getProviderName();

            if (debugLog != null && JsseDebug.isEnabled(decodeString(""))) {
                System.out.println(currentCipherMessage);
            }
            throw new NoSuchAlgorithmException(currentCipherMessage);

        }

    }

    /**
     * Works on a copy of the characters and returns a new string of the same length. XOR undoes
     * itself, so running the result through this method again gives back the input.
     */
    private static String decodeString(String code) {
        // Each character is XORed with a five-value key that repeats along the string.
        char[] plainChars = code.toCharArray();
        int sLen = plainChars.length;

        int ds = 0;
        while (ds < sLen) {
            int mask;
            // The mask depends only on the position modulo 5. For example, position 7 gives 7 % 5
            // = 2 and mask 85, and position 10 gives 0 and mask 18.
            switch (ds % 5) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 116;
                    break;
                default:
                    mask = 88;
                    break;
            }
            // The XOR result is cast back to char. All masks are below 128, so only the low seven
            // bits of a character ever change.
            plainChars[ds] = (char) (plainChars[ds] ^ mask);
            ds++;
        }

        return new String(plainChars);

    }

}
