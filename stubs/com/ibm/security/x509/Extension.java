/* Small working replacement of outside code: the base type of the parsed certificate extensions. */
package com.ibm.security.x509;

public abstract class Extension
{
}
