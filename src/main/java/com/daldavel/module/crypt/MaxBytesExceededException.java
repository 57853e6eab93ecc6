package com.daldavel.module.crypt;

/**
 * Unchecked exception marking that more bytes were requested than the producer allows.
 */
public class MaxBytesExceededException extends RuntimeCryptoException
{
    /**
     * base constructor.
     */
    public MaxBytesExceededException()
    {
    }

    /**
     * create a MaxBytesExceededException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public MaxBytesExceededException(String message)
    {        
        super(message);
    }
}
