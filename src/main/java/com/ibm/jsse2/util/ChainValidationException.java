package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Information about failure modes of validating chains
 */
public class ChainValidationException extends CertificateException {
    
    /** No valid certification path could be found based on the supplied
        certificate chain and trust stores. */
    public static final Object REASON_NO_PATH = xorDecode("");
    /** A certificate in the chain has been revoked. */
    public static final Object REASON_REVOKED = xorDecode("");
    /** One certificate in a proposed chain is not a CA. */
    public static final Object REASON_NOT_CA = xorDecode("");
    /** A certificate in the chain has expired. */
    public static final Object REASON_EXPIRED = xorDecode("");
    /** A certificate in the chain is not yet valid. */
    public static final Object REASON_NOT_YET_VALID = xorDecode("");
    /** One certificate in a supplied chain does not verify
    with the public key of the next certificate. */
    public static final Object REASON_BAD_SIGNATURE = xorDecode("");
    /** The issuer of one certificate in a chain does not match the
    subject of the next certificate. */
    public static final Object REASON_ISSUER_MISMATCH = xorDecode("");
    
    private Object reason;
    private X509Certificate failedCertificate;
    
    /**
     * Creates a ChainValidationException with the specified detail message.
     *
     * @param   msg   String - the detail message.
     */
    public ChainValidationException(String msg) {
        super(msg);
    }

     /**
      * Creates a ChainValidationException with the specified detail message and 
      * cause.
      *
      * @param   msg   String - the detail message.
      * @param   cause   Throwable - the cause.
      */
    public ChainValidationException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    /**
     * Creates a ChainValidationException with the specified reason code.
     *
     * @param reason Object - the reason code.
     */
    public ChainValidationException(Object reason) {
        this(reason, null);
    }

    /**
     * Creates a ChainValidationException with the specified reason and
     * the specified failedCertificate.
     *
     * @param reason Object - the reason code.
     * @param failedCertificate X509Certificate - the certificate that failed
     *                           validation.
     */
    public ChainValidationException(Object reason, X509Certificate failedCertificate) {
        super((String)reason);
        this.reason = reason;
        this.failedCertificate = failedCertificate;
    }

    /**
     * Creates a ChainValidationException  with the specified reason and
     * the specified failedCertificate and the specified cause.
     *
     * @param reason Object - the reason code.
     * @param failedCertificate X509Certificate - the certificate that failed
     *                           validation.
     * @param   cause   Throwable - the cause.
     */
    public ChainValidationException(Object reason, X509Certificate failedCertificate, Throwable cause) {
        this(reason, failedCertificate);
        initCause(cause);
    }

    /**
     * Creates a ChainValidationException with the specified detail message
     * and reason.
     *
     * @param msg String - the detail message.
     * @param reason Object - the reason code.
     */
    public ChainValidationException(String msg, Object reason, X509Certificate failedCertificate) {
        super(msg);
        this.reason = reason;
        this.failedCertificate = failedCertificate;
    }

    /**
     * Creates a ChainValidationException with the specified detail message
     * and reason and original cause.
     *
     * @param msg String - the detail message.
     * @param reason Object - the reason code.
     */
    public ChainValidationException(String msg, Object reason, X509Certificate failedCertificate, Throwable cause) {
        this(msg, reason, failedCertificate);
        initCause(cause);
    }

    public Object getReason() {
        return reason;
    }
    
    public X509Certificate getFailedCertificate() {
        return failedCertificate;
    }
    
    /* Only used with statically defined strings; XORs each char with a repeating key. */
    private static String xorDecode(String instr) {
        char[] inchars = instr.toCharArray();
        char[] outchars = inchars;
        int i = 0;
        while (i < outchars.length) {
            final char[] karr = {'?', 29, '[', 'u', '@'};
            int k = karr[i % karr.length]; 
            outchars[i] =  (char)(outchars[i] ^ k); 
            i++;
        }
        return new String(outchars);
    }
}
