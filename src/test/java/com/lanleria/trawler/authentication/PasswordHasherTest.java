package com.lanleria.trawler.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds a LoginInfo from an email and password and checks that hashing the same credentials with
 * its salt reproduces its hash, while a password longer by one character gives a different hash.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordHasherTest {

    /**
     * Both tests take the salt from this object, so any difference in the hash comes only from the
     * password.
     */
    private final LoginInfo stored = new LoginInfo("skipper@fleet.example", "s3cret", "token", "skipper", "7");

    @Test
    public void theRightPasswordMatchesTheStoredHash() {
        assertEquals(stored.getHash(),
                PasswordHasher.hashCredentials("skipper@fleet.example", "s3cret", stored.getSalt()));
    }

    @Test
    public void aWrongPasswordDoesNotMatch() {
        assertNotEquals(stored.getHash(),
                PasswordHasher.hashCredentials("skipper@fleet.example", "s3cret!", stored.getSalt()));
    }
}
