package com.daldavel.module.crypt;

/**
 * Root of the crypt exceptions; extends RuntimeException so none of them must be declared or
 * caught.
 */
public class RuntimeCryptoException extends RuntimeException
{
	/**
     * base constructor.
     */
    public RuntimeCryptoException()
    {
    }

    /**
     * create a RuntimeCryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public RuntimeCryptoException(String message)
    {        
        super(message);
    }
}
