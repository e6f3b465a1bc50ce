package com.drarenor.app.dao.datasource.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class DWDataSource {
    private String dsurl;
    private String username;
    private String password;
    private String dsclassname;
    private String connectionproperties;
    // random for each run and never shown, so a common password cannot be looked up from its digest
    private static final byte[] SALT = new byte[16];
    static {
        new SecureRandom().nextBytes(SALT);
    }

    // Getters and setters

    public String getDsurl() {
        return dsurl;
    }

    public void setDsurl(String dsurl) {
        this.dsurl = dsurl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDsclassname() {
        return dsclassname;
    }

    public void setDsclassname(String dsclassname) {
        this.dsclassname = dsclassname;
    }

    public String getConnectionproperties() {
        return connectionproperties;
    }

    public void setConnectionproperties(String connectionproperties) {
        this.connectionproperties = connectionproperties;
    }

    @Override
    public String toString() {
        // A null password is shown as null; getBytes uses the platform default charset, so the
        // same password can hash differently between platforms.
        byte[] bytePassword = password == null ? null : password.getBytes();
        String passwordHash = bytePassword == null ? null : hash(bytePassword);
        // The password is shown only as a Base64 salted SHA-256 digest; for example, equal passwords
        // give equal output in one run, which still lets two of its dumps be compared.
        return String.format("dsurl: %s\n", dsurl) +
                String.format("username: %s\n", username) +
                String.format("password_after_hash: %s\n", passwordHash) +
                String.format("dsclassname: %s\n", dsclassname) +
                String.format("connectionproperties: %s\n", connectionproperties);
    }

    private static String hash(byte[] bytes) {
        try {
            // one-way digest so the password cannot be recovered from the output
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(SALT);
            byte[] digest = messageDigest.digest(bytes);
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must be provided by every Java platform, so this is not expected in practice
            // and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
