package com.torrazo.entity.gen.cache;

/**
 * Thrown when a cache file or a selection file cannot be read or written. It is unchecked, so it
 * can leave SAX callbacks that only declare SAXException.
 */
public class CacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CacheException() {
        super();
    }

    public CacheException(String message) {
        super(message);
    }
}
