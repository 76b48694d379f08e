package cn.ps1.aolai.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the services.
 */
public class Const {
    /**
     * Both key hashing and plain-text encoding use this, so encrypt and decrypt must agree on it.
     */
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
