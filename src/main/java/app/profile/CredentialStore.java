/*
 * Stores four secret strings in a private SharedPreferences file, each encrypted by a
 * SharedKeyCrypto built from a key that is generated once and kept in the same file. Callers get
 * the single instance through getInstance, which needs a non-null Context the first time because
 * the constructor reads the static appContext. Each setter loads or creates the key, encrypts, and
 * writes only if encryption succeeds. Each getter loads the key and decrypts the stored value,
 * with fallbacks described on the methods.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.HexCodec;
import app.util.Logger;
import app.util.SharedKeyCrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class CredentialStore {

  /**
   * Shared by all callers and created lazily under the class lock in getInstance.
   */
  private static CredentialStore instance;
  /**
   * Overwritten on every getInstance call, even with null.
   */
  private static Context appContext;
  private SharedPreferences prefs;

  private CredentialStore() {

    prefs = appContext.getSharedPreferences("user_option_pref", Context.MODE_PRIVATE);
  }

  /**
   * Returns the key bytes stored as hex under "last_user_option". On first use it hashes a random
   * UUID string to 32 bytes, stores their 64-character hex form and returns them. It returns null
   * only when the digest is unavailable; nothing is stored then, so the next call tries again.
   * clearPrefs removes this entry along with the stored values, so a fresh key is made on the next
   * call.
   */
  private byte[] loadOrCreateKey() {
    String keyHex = prefs.getString("last_user_option", null);
    if (keyHex == null) {
      byte[] hash = sha256(UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH));
      if (hash != null) {
        keyHex = HexCodec.encode(hash);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_user_option", keyHex);
        // commit writes synchronously, so the key is saved before any value encrypted with it.
        editor.commit();
      }
    }
    return keyHex != null ? HexCodec.decode(keyHex) : null;
  }

  /**
   * Get the SHA256 Digest
   *
   * @param strSource text to digest
   * @return SHA256 digest bytes, or null if the algorithm is unavailable
   */
  private byte[] sha256(String strSource) {
    MessageDigest md = null;
    byte[] digestValue = null;

    try {
      md = MessageDigest.getInstance("SHA-256");
      md.reset();
      digestValue = md.digest(strSource.getBytes());
    } catch (NoSuchAlgorithmException ex) {
      Logger.error("PasswordPref", "getSHA256Digest: ", ex.getMessage());
    }
    return digestValue;
  }

  /**
   * With a null context nothing is created and the current instance, possibly null, is returned.
   * Otherwise the first call creates the instance and later calls return that same one, though
   * appContext is still replaced.
   */
  public static synchronized CredentialStore getInstance(Context context) {
    appContext = context;

    if (appContext == null) {
      return instance;
    } else if (instance == null) {
      instance = new CredentialStore();
    }
    return instance;
  }

  public void clearPrefs() {
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.clear();
      editor.commit();
    }
  }

  /**
   * Returns the raw stored string when no key could be made or the crypto object has no secret
   * key. Returns null when nothing is stored and "" when decryption yields null, so a failed
   * decrypt differs from an absent value. getAcaSecret, getPassword and getUnverifiedPassword
   * follow the same pattern, each with its own preference name.
   */
  public String getACAUserAuthToken() {
    String authToken = prefs.getString("aca_user_option2", null);
    byte[] key = loadOrCreateKey();
    String userACAToken = authToken;
    if (authToken != null && key != null) {
      SharedKeyCrypto crypt = new SharedKeyCrypto(key);
      if (crypt.getSecretKey() != null) {
        userACAToken = crypt.decrypt(authToken);
        if (userACAToken == null) {
          userACAToken = "";
        }
      }
    }
    return userACAToken;
  }

  public String getAcaSecret() {
    String password = prefs.getString("aca_user_option1", null);
    byte[] key = loadOrCreateKey();
    String userACASecret = password;
    if (password != null && key != null) {
      SharedKeyCrypto crypt = new SharedKeyCrypto(key);
      if (crypt.getSecretKey() != null) {
        userACASecret = crypt.decrypt(password);
        if (userACASecret == null) {
          userACASecret = "";
        }
      }
    }
    return userACASecret;
  }

  public String getPassword() {

    String password = prefs.getString("counterValue", null);

    byte[] key = loadOrCreateKey();

    String passwordDecr = password;
    if (password != null && key != null) {

      SharedKeyCrypto crypt = new SharedKeyCrypto(key);

      if (crypt.getSecretKey() != null) {
        passwordDecr = crypt.decrypt(password);
        if (passwordDecr == null) {
          passwordDecr = "";
        }
      }
    }

    return passwordDecr;
  }

  /*
   * returns unverified password.
   */
  public String getUnverifiedPassword() {
    String password = prefs.getString("unverifiedcounterValue", null);

    byte[] key = loadOrCreateKey();

    String passwordDecr = password;
    if (password != null && key != null) {

      SharedKeyCrypto crypt = new SharedKeyCrypto(key);

      if (crypt.getSecretKey() != null) {
        passwordDecr = crypt.decrypt(password);
        if (passwordDecr == null) {
          passwordDecr = "";
        }
      }
    }

    return passwordDecr;
  }

  /**
   * Writes only when encryption gives a result; otherwise the value already stored under
   * "aca_user_option1" stays as it is. The other three setters follow the same rule for their own
   * names.
   */
  public void setACASecret(String aca_acaSecret) {
    byte[] key = loadOrCreateKey();

    String acaSecretEncr = null;
    SharedKeyCrypto crypto = new SharedKeyCrypto(key);
    if (crypto.getSecretKey() != null) {
      acaSecretEncr = crypto.encrypt(aca_acaSecret);
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (acaSecretEncr != null) {
      editor.putString("aca_user_option1", acaSecretEncr);
      editor.commit();
    }
  }

  public void setACAUserAuthToken(String aca_userAuthToken) {

    byte[] key = loadOrCreateKey();

    String userAuthTokenEncr = null;
    SharedKeyCrypto crypto = new SharedKeyCrypto(key);
    if (crypto.getSecretKey() != null) {
      userAuthTokenEncr = crypto.encrypt(aca_userAuthToken);
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (userAuthTokenEncr != null) {
      editor.putString("aca_user_option2", userAuthTokenEncr);
      editor.commit();
    }
  }

  public void setPassword(String counterValue) {
    byte[] key = loadOrCreateKey();

    String counterValueEncr = null;
    SharedKeyCrypto crypto = new SharedKeyCrypto(key);
    if (crypto.getSecretKey() != null) {
      counterValueEncr = crypto.encrypt(counterValue);
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (counterValueEncr != null) {
      editor.putString("counterValue", counterValueEncr);
      editor.commit();
    }
  }

  /*
   * set unverified password.
   */
  public void setUnverifiedPassword(String unverifiedCounterValue) {
    byte[] key = loadOrCreateKey();

    String counterValueEncr = null;
    SharedKeyCrypto crypto = new SharedKeyCrypto(key);
    if (crypto.getSecretKey() != null) {
      counterValueEncr = crypto.encrypt(unverifiedCounterValue);
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (counterValueEncr != null) {
      editor.putString("unverifiedcounterValue", counterValueEncr);
      editor.commit();
    }
  }
}
