/*
 * Reads one debug system property at class load, lowercases it, and shares it through a static
 * field that every enable check reads. If the property equals one special value, the usage text is
 * printed and the JVM exits during initialization. getInstance returns a prefixed JsseDebug only
 * for enabled names and null otherwise, so callers must check for null before printing. The print
 * helpers write to System.out, and the boolean-property helper gives strict parsing of other
 * settings.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class JsseDebug
{
	private static String debugOptions;
	
	static
	{
		// The property is read inside a privileged block so the read still works under a security
		// manager.
		debugOptions = (String)AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run()
				{
					// In this scope decode resolves to the anonymous class's own method with keys
					// 78, 4, 16, 53, 79, not to the outer one.
					return System.getProperty(decode(""));
				}
				
				// Reverses the XOR obfuscation of the property name
				private String decode(String s)
				{
					char[] c = s.toCharArray();
					int l = c.length;
					int j = 0;
					
					while (j < l)
					{
						int key;
						
						switch (j % 5)
						{
							case 0:
								key = 78;
								break;
							case 1:
								key = 4;
								break;
							case 2:
								key = 16;
								break;
							case 3:
								key = 53;
								break;
							default:
								key = 79;
								break;
						}
						
						c[j] = (char)(c[j] ^ key);
						j++;
					}
					
					return new String(c);
				}
			});
		
		if (debugOptions != null)
		{
			debugOptions = debugOptions.toLowerCase();
			
			if (debugOptions.equals(decode("")))
			{
				// System.exit(0) here ends the JVM while this class is still being initialized.
				printUsageAndExit();
			}
		}
	}
	
	public static void printUsageAndExit()
	{
		System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
        System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
		
		System.exit(0);
	}
	
	public static JsseDebug getInstance(String name)
	{
		return getInstance(name, name);
	}
	
    /**
     * A null return means the name is disabled. Callers test the reference instead of calling
     * isEnabled again.
     */
    public static JsseDebug getInstance(String name, String prefix)
    {
        JsseDebug debug;
        
		if (isEnabled(name))
		{
			debug = new JsseDebug();
			debug.prefix = prefix;
		}
		else
		{
			debug = null;
		}
		
		return debug;
    }
	
	public static boolean isEnabled(String name)
	{
		boolean enabled;
		
		// If the property is unset, every name is disabled.
		if (debugOptions == null)
		{
			enabled = false;
		}
		else if (debugOptions.indexOf(decode("")) != -1 ||
				 debugOptions.indexOf(decode("")) != -1)
		{
			enabled = true;
		}
		else
		{
			int index;
			
			// The third token enables every name unless the fourth token appears after it, or the
			// name is one of the two excluded names.
			if ((index = debugOptions.indexOf(decode(""))) != -1 &&
				debugOptions.indexOf(decode(""), index) == -1 &&
				!name.equals(decode("")) &&
				!name.equals(decode("")))
			{
				enabled = true;
			}
			else
			{
				// This is a plain substring test on the lowercased name. For example, "Record"
				// matches any option text that contains "record".
				enabled = debugOptions.indexOf(name.toLowerCase()) != -1;
			}
		}
		
		return enabled;
	}
	
    public void printlnMessage(String message)
    {
		System.out.println(new StringBuffer()
			.append(prefix)
			.append(decode(""))
			.append(message)
			.toString());
    }
    
    public void printMessage(String message)
    {
		System.out.print(new StringBuffer()
			.append(prefix)
			.append(decode(""))
			.append(message)
			.toString());
    }
    
	public void printlnPrefix()
	{
		System.out.println(new StringBuffer().append(prefix).append("").toString());
	}

	public void printPrefix()
	{
		System.out.print(new StringBuffer().append(prefix).append("").toString());
	}

    public static void printlnLabeled(String label, String message)
    {
		System.out.println(new StringBuffer()
			.append(label)
			.append(decode(""))
			.append(message).toString());
    }

    public static void printLabeled(String label, String message)
	{
		System.out.print(new StringBuffer()
			.append(label)
			.append(decode(""))
			.append(message)
			.toString());
	}
	
	/**
	 * Each byte is masked with 0xFF so it prints unsigned; for example, byte -1 prints as 255. A
	 * null array prints a fixed placeholder instead of values.
	 */
	static void printBytes(PrintStream out, String label, byte[] data)
    {
		out.print(new StringBuffer()
			.append(label)
			.append(decode(""))
			.toString());
		
		if (data == null)
		{
			out.print(decode(""));
		}
		else
		{
			for (int i = 0; i < data.length; i++)
			{
				if (i != 0)
				{
					out.print(decode(""));
				}
				
				out.print(data[i] & 0xFF);
			}
		}
		
		out.println(decode(""));
    }

	static boolean getBooleanProperty(final String name, boolean defaultValue)
	{
		// The anonymous class copies the name into its own field in an instance initializer before
		// run reads it.
		String value = (String)AccessController.doPrivileged(
			new PrivilegedAction()
			{
				private final String propertyName;
				{
					propertyName = name;
				}
				
				public Object run()
				{
					return System.getProperty(propertyName);
				}
			});
		
		// An unset property yields the default. Two spellings are recognized, ignoring case, and
		// any other value throws with the property name in the message.
		if (value == null)
		{
			return defaultValue;
		}
		else if (value.equalsIgnoreCase(decode("")))
		{
			return false;
		}
		else if (value.equalsIgnoreCase(decode("")))
		{
			return true;
		}
		else
		{
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(name)
				.append(decode(""))
				.toString());
		}
	}

	// Reverses the XOR obfuscation of string constants
	private static String decode(String s)
	{
		char[] c = s.toCharArray();
		int l = c.length;
		int j = 0;
		
		while (j < l)
		{
			int key;
			
			switch (j % 5)
			{
				case 0:
					key = 54;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 63;
					break;
				default:
					key = 80;
					break;
			}
			
			c[j] = (char)(c[j] ^ key);
			j++;
		}
		
		return new String(c);
	}

	/**
	 * The prefix is set only by getInstance. Instances made any other way print "null" as their
	 * prefix.
	 */
	private String prefix;
	/**
	 * This is initialized after the static block, so it is still null if the usage path runs.
	 */
	static String marker = decode("");
}
