/*
 * Serves keychain requests from a browser view: it saves, reads, updates and deletes string values
 * under keys, encrypting them with an AES/CBC key in the Android keystore that can only be used
 * after a fingerprint match. A single shared instance is built once from the application context,
 * and getInstance rebinds it to the current activity, which later dialog posts and
 * fingerprint-service lookups rely on. handleRequest re-checks the key, parses the first parameter
 * into a ServiceRequest and dispatches by operation name. Save and get show a fingerprint dialog,
 * start FingerprintManager.authenticate with a prepared cipher, and finish in callbacks that store
 * or decode the data and reply through a CallContext. Ciphertext goes to EnginePreferences in
 * Base64, while each key's IV goes to a separate private preferences file.
 */
package com.fenlenix.dynamicengine.keychain;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.common.base.Preconditions;

import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.fingerprint.FingerprintCallback;
import com.fenlenix.dynamicengine.fingerprint.FingerprintDialogFactory;
import com.fenlenix.dynamicengine.fingerprint.FingerprintDialogView;
import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

/**
 * Bridges the Keychain JS interface to fingerprint-protected secure storage.
 */
public class FingerprintKeychainHandler extends OperationService implements FingerprintCallback{

	/**
	 * Dialog for the current authentication; created once in the constructor and only touched
	 * through UI-thread posts.
	 */
	private FingerprintDialogView fingerprintDialog;
	private FingerprintManager fingerprintManager;
	/**
	 * Overwritten on every getInstance call; used for system services, the UI thread and the
	 * fragment manager, so getInstance must run before a request is handled.
	 */
	private Activity activity;
	
	/**
	 * Signal for the authentication in flight. encrypt and decrypt replace it, onCancel cancels
	 * and nulls it, and the error callbacks read null plus FINGERPRINT_ERROR_CANCELED as a cancel
	 * already reported.
	 */
	private CancellationSignal cancellationSignal;
	/**
	 * Created lazily by getInstance and shared by all later callers.
	 */
	private static FingerprintKeychainHandler instance;
	/**
	 * Private preferences file that maps each item key to its Base64 IV, kept apart from the
	 * ciphertext in EnginePreferences.
	 */
	SharedPreferences preferences;

	/**
	 * Wraps the cipher handed to the most recent authenticate call.
	 */
	private FingerprintManager.CryptoObject cryptoObject;

	/**
	 * A key setup failure here is only logged, so construction still completes; handleRequest
	 * repeats the setup on every request.
	 */
	FingerprintKeychainHandler(Context context) {
		logDebug("DECommonServiceFingerprintHandler init");
		preferences = context.getSharedPreferences("FPHIVC", Context.MODE_PRIVATE);
		try {
			initializeSecurity();
		} catch (Exception e1) {
			logError("Error initializing security: " + e1.getMessage(), e1);
			e1.printStackTrace();
		}
		

		// touchIDAvailable is served through the inherited operationHandlers map, reached by
		// super.handleRequest, not by the if chain in handleRequest.
		operationHandlers.put("touchIDAvailable", new ServiceRequest.OperationHandler() {
			
			@Override
			public ServiceResponse handle(ServiceRequest request, BrowserView webView) {
				return checkTouchIdAvailable(request, webView);
			}
			
		});
		
		// The dialog comes from the factory once and is reused for every later save and get.
		fingerprintDialog = FingerprintDialogFactory.create();
		logDebug("DECommonServiceFingerprintHandler init done.");
	}
	

	/**
	 * The application context feeds the preferences, but the activity field is replaced on each
	 * call so UI work targets the caller's activity.
	 */
	public static FingerprintKeychainHandler getInstance(Activity activity) {
		if (instance == null) {
			instance = new FingerprintKeychainHandler(activity.getApplicationContext());
		}
		instance.activity = activity;
		return instance;
	}

	/**
	 * Error catalogue; toErrorResponse sends each entry's name and description to the caller.
	 */
	public enum KeychainError {
		kKeychainJSErrorGeneric					( -1, "GENERAL_ERROR", "General error"),
		kKeychainJSErrorWrongDataType			( -2, "WRONG_DATA_TYPE", "Wrong data type"),
		kKeychainJSErrorUnimplemented			( -4,"UNIMPLEMENTED", "Function or operation not implemented."),
		kKeychainJSErrorIO						(-36,"IO_ERROR", "I/O error"),
		kKeychainJSErrorOpWr					(-49,"WRITE_ERROR", "File already open with with write permission"),
		kKeychainJSErrorParam					(-50,"PARAMETER_ERROR", "One or more parameters passed to a function where not valid."),
		kKeychainJSErrorAllocate			(-108,"ALLOCATION_ERROR", "Failed to allocate memory."),
		kKeychainJSErrorUserCanceled		(-128,"USER_CANCELLED", "User canceled the operation."),
		kKeychainJSErrorBadReq				(-909,"BAD_REQUEST", "Bad parameter or invalid state for operation."),
		kKeychainJSErrorInternalComponent	(-2070,"INTERNAL_COMPONENT_ERROR", "Internal Component error."),
		kKeychainJSErrorNotAvailable		(-25291,"NOT_AVAILABLE",  "No keychain is available. You may need to restart your computer."),
		kKeychainJSErrorDuplicateItem		(-25299,"DUPLICATE_ITEM_ERROR", "The specified item already exists in the keychain."),
		kKeychainJSErrorItemNotFound		(-25300,"ITEM_NOT_FOUND_ERROR", "The specified item could not be found in the keychain."),
		kKeychainJSErrorInteractionNotAllowed(-25308,"INTERACTION_NOT_ALLOWED", "User interaction is not allowed."),
		kKeychainJSErrorDecode(-26275,"DECODE_ERROR", "Unable to decode the provided data."),
		kKeychainJSErrorEncode(-26276,"ENCODE_ERROR", "Unable to encode the provided data."),
		kKeychainJSErrorAuthFailed(-25293,"AUTHENTICATION_FAILED", "The user name or passphrase you entered is not correct.");

		int code;
		String name;
		String description;
		
		KeychainError(int code, String name, String description) {
			this.code = code;
			this.name = name;
			this.description = description;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getDescription() {
			return this.description;
		}
	}

	/**
	 * Binds one bridge request to its parsed command and web view, so a reply produced later in a
	 * fingerprint callback still reaches the caller that asked.
	 */
	public final class CallContext{
		BridgeRequest request;
		BrowserView webView;
		ServiceRequest command;
		
		public CallContext(BridgeRequest request, ServiceRequest command,
				BrowserView webView) {
			super();
			this.request = request;
			this.webView = webView;
			this.command = command;
		}
		
		public ServiceRequest getCommand() {
			return command;
		}

		/**
		 * Converts the error into a response named after the entry and sends it to this call's web
		 * view.
		 */
		public void sendError(KeychainError result) {
			ServiceResponse response = toErrorResponse(this.command, result);
			sendResponse(this.command, response, this.webView);
		}

		public void sendResult(JSONObject result) {
			ServiceResponse response = createOkResponse(this.command, result);
			sendResponse(this.command, response, this.webView);
		}
		
	}
	/**
	 * Completion for encrypt and decrypt, invoked from the fingerprint callbacks after
	 * authenticate returns rather than during the call.
	 */
	private interface ResultCallback {
		void onSuccess(byte[] data);
		void onError(KeychainError result);
	}

	/**
	 * True only when the keystore holds an entry under the alias; whether that key can still be
	 * used is checked separately in initializeSecurity.
	 */
	private boolean isKeyStoreAvailable() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		logDebug("isKeyStoreAvailable called");
		SecretKey secretKey = getSecretKey();
		boolean result = secretKey != null;
		logDebug("isKeyStoreAvailable done. (value="+result+")");
		return result;
	}

	/**
	 * Generates an AES key in AndroidKeyStore usable for encryption and decryption only in CBC
	 * mode with PKCS7 padding, and only after user authentication. Errors are logged and rethrown
	 * to the caller.
	 */
	private void createKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
		try {
            logDebug("createKey called");
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
			KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder("example_key",
					KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
					.setBlockModes("CBC")
					.setEncryptionPaddings("PKCS7Padding")
					.setUserAuthenticationRequired(true)
					.setRandomizedEncryptionRequired(false)
					.build();

			keyGenerator.init(keySpec);

			keyGenerator.generateKey();
            logDebug("createKey done.");
		} catch (Exception e) {
		    logError("createKey error: " + e.getMessage(), e);
		    throw e;
        }
	}

	/**
	 * Makes sure a key exists: a missing alias creates one, and KeyPermanentlyInvalidatedException
	 * while preparing an encryption cipher recreates it. Any other exception is only logged.
	 * Recreating replaces the key that earlier stored ciphertext was made with.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void initializeSecurity() throws IOException,
			InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, CertificateException {
        logDebug("initializeSecurity called");
		if(isKeyStoreAvailable()) {
			try {
				// if this does not get a KeyPermanentlyInvalidatedException, the keystore must exist and be good to use
				getCipherForEncryption();
			} catch (KeyPermanentlyInvalidatedException e) {
				createKey();
			} catch (Exception e) {
			    AppLogger.error("initializeSecurity exception", e);
            }
		} else {
			createKey();
		}
        logDebug("initializeSecurity done.");
	}

	/**
	 * Base64.DEFAULT may add line breaks; decodeBase64 uses the same flags and accepts them.
	 */
	private String encodeBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private byte[] decodeBase64(String data) {
		return Base64.decode(data.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Checks only the ciphertext store in EnginePreferences, not the IV file.
	 */
	private boolean hasValue(String key) {
		return EnginePreferences.getInstance().getStringOrDefault(key, null) != null;
	}

	/**
	 * Answers at once with {"touchIDAvailable": true or false}; any exception becomes
	 * INTERNAL_COMPONENT_ERROR.
	 */
	private ServiceResponse checkTouchIdAvailable(ServiceRequest request, BrowserView webView) {
		logDebug("isTouchIdAvailable called");
		JSONObject result = new JSONObject();

		try {
			boolean outcome = isEnrolled();
			result.put("touchIDAvailable", outcome);
			logDebug("isTouchIdAvailable enrolled=" + outcome);
			return createOkResponse(request, result);
			
		} catch (Exception e) {
			logError("isTouchIdAvailable error: " + e.getMessage(), e);
			return this.toErrorResponse(request, KeychainError.kKeychainJSErrorInternalComponent);
		}

	}


	/**
	 * Checks in order: sensor present, hardware detected, at least one enrolled fingerprint; the
	 * first that fails returns false.
	 */
	private boolean isEnrolled() {
		logDebug("isEnrolled called");
		if (!DeviceUtils.hasFingerprintSensor(activity)) {
			logDebug("isEnrolled isTouchIdCapable=false");
			return false;
		}

		FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

		if (!fingerprintManager.isHardwareDetected()) {
			logDebug(">>>>>>>>> isEnrolled result:FALSE (Device doesn't support fingerprint authentication)");
			return false;
		} else if (!fingerprintManager.hasEnrolledFingerprints()) {
			logDebug(">>>>>>>>> isEnrolled result:FALSE (User hasn't enrolled any fingerprints to authenticate with)");
			return false;
		} else {
		    logDebug(">>>>>>>>> isEnrolled result:TRUE (Everything is ready for fingerprint authentication)");
			return true;
		}
	}

	/**
	 * No IV is supplied, so the cipher picks one at init; saveWithTouchId reads it back with getIV
	 * and stores it. For a key that has been invalidated, init throws
	 * KeyPermanentlyInvalidatedException, which is the check initializeSecurity depends on.
	 */
	private Cipher getCipherForEncryption() throws IOException,
			InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			CertificateException, NoSuchPaddingException {
		logDebug("getCipherForEncryption called");

		SecretKey key = getSecretKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		logDebug("getCipherForEncryption done.");
		return cipher;
	}

	/**
	 * ivSpec must be the IV saved when the same item was encrypted; a different one garbles the
	 * plaintext or fails padding in doFinal, which decrypt reports as DECODE_ERROR.
	 */
	private Cipher getCipherForDecrypt(IvParameterSpec ivSpec) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
		logDebug("getCipherForDecrypt called");

        try {
            SecretKey key = getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            logDebug("getCipherForDecrypt done.");
            return cipher;
        } catch (Exception e) {
		    logError("getCipherForDecrypt error: " + e.getMessage(), e);
		    throw e;
        }
	}

	/**
	 * KeyStore.getKey returns null when the alias has no entry, which isKeyStoreAvailable turns
	 * into false.
	 */
	private SecretKey getSecretKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		logDebug("getSecretKey called");
		try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
            logDebug("getSecretKey done.");
            return key;
        } catch (Exception e) {
		    logError("getSecretKey error:" + e.getMessage(), e);
            e.printStackTrace();
		    throw e;
        }
	}

	/**
	 * Returns as soon as authentication has started; the ciphertext arrives later through
	 * callback.onSuccess once a fingerprint is accepted and the key may be used.
	 */
	private void encrypt(byte[] dataToEncrypt, Cipher cipher, final ResultCallback callback) {
		try {
            logDebug("encrypt called");

            // Both the manager and the CryptoObject are stored in fields and replaced by each new
            // encrypt or decrypt.
            fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            cryptoObject = new FingerprintManager.CryptoObject(cipher);

            cancellationSignal = new CancellationSignal();

            // The CryptoObject ties this cipher to the authentication, so doFinal in
            // onAuthenticationSucceeded runs with the key unlocked.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationFailed() {
                    logDebug("onAuthenticationFailed(encrypt) called");
                    notifyAuthFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    logDebug("onAuthenticationHelp(encrypt) called");
                    postHelpMessage(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    notifyAuthSucceeded();
                    logDebug("onAuthenticationSucceeded(encrypt) called");
                    try {

                        // Any doFinal failure is reported as ENCODE_ERROR through the callback
                        // instead of escaping the fingerprint callback.
                        byte[] encryptedData = cipher.doFinal(dataToEncrypt);

                        callback.onSuccess(encryptedData);
                    } catch (Exception e) {
                        logError("onAuthenticationSucceeded(encrypt) error: " + e.getMessage(), e);
                        e.printStackTrace();
                        callback.onError(KeychainError.kKeychainJSErrorEncode);
                    }
                }

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    // A cancel from the dialog was reported by onCancel, which cleared the signal.
                    if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId && cancellationSignal == null) {
                        return;
                    }

                    // Every other error code is shown in the dialog and reported to the caller as
                    // AUTHENTICATION_FAILED.
                    postErrorMessage(errMsgId, errString);

                    callback.onError(KeychainError.kKeychainJSErrorAuthFailed);
                }
            }, null);
        } catch (Exception e) {
		    // Failures while starting authentication never reach the fingerprint callbacks, so
		    // they are reported here as INTERNAL_COMPONENT_ERROR.
		    logError("encrypt error: " + e.getMessage(), e);
            e.printStackTrace();
            callback.onError(KeychainError.kKeychainJSErrorInternalComponent);
        }
	}

	/**
	 * Works like encrypt, but the cipher arrives already set up with the stored IV and a doFinal
	 * failure is reported as DECODE_ERROR.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void decrypt(final byte[] dataToDecrypt, final Cipher cipher, final ResultCallback callback) {
        try {
            logDebug("decrypt called");
            fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            cryptoObject = new FingerprintManager.CryptoObject(cipher);

            cancellationSignal = new CancellationSignal();

            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationFailed() {
                    logDebug("onAuthenticationFailed(decrypt) called");

                    notifyAuthFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    logDebug("onAuthenticationHelp(decrypt) called");
                    postHelpMessage(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    logDebug("onAuthenticationSucceeded(encrypt) called");
                    notifyAuthSucceeded();
                    try {
                        byte[] decryptedData = cipher.doFinal(dataToDecrypt);

                        callback.onSuccess(decryptedData);

                        logDebug("onAuthenticationSucceeded(decrypt) done.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logError("onAuthenticationSucceeded(decrypt) error: " + e.getMessage(), e);
                        callback.onError(KeychainError.kKeychainJSErrorDecode);
                    }
                }

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    // A cancel from the dialog was reported by onCancel, which cleared the signal.
                    if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId && cancellationSignal == null) {
                        return;
                    }

                    postErrorMessage(errMsgId, errString);

                    callback.onError(KeychainError.kKeychainJSErrorAuthFailed);
                }
            }, null);
        } catch (Exception e) {
		    logError("decrypt error: " + e.getMessage(), e);
            e.printStackTrace();
            callback.onError(KeychainError.kKeychainJSErrorInternalComponent);
        }
	}

	/**
	 * Dialog updates are posted to the activity's UI thread rather than run on the caller's
	 * thread.
	 */
	private void postHelpMessage(final int helpMsgId, final CharSequence helpString) {
		runOnUiThread(new Runnable() {
			public void run() {
				fingerprintDialog.onHelp(helpMsgId, helpString);
			}
		});
	}

	/**
	 * Depends on the activity set by getInstance; each post goes to the activity bound most
	 * recently.
	 */
	private void runOnUiThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}


	private void postErrorMessage(final int errMsgId, final CharSequence errString) {
		runOnUiThread(new Runnable() {
			public void run() {
				fingerprintDialog.onError(errMsgId, errString);
			}
		});
	}

	/**
	 * commit writes synchronously, so the IV is stored before the success result is sent.
	 */
	private void storeIvParameterSpec(String key, byte[] ivParameterSpec) {
		logDebug("storeIvParameterSpecForKeyForKey for key '"+key+"'");
		String spec = encodeBase64(ivParameterSpec);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, spec);
		editor.commit();
		logDebug("storeIvParameterSpec done for key '"+key+"'");
	}

	/**
	 * Returns null when no IV is stored for the key or the stored string is empty; getValue passes
	 * that result straight into getCipherForDecrypt.
	 */
	private IvParameterSpec getIvParameterSpecForKey(String key) {
		logDebug("getIvParameterSpecForKey called for key '"+key+"'");
		String ivSpecB64 = preferences.getString(key, null);
		if(ivSpecB64==null || ivSpecB64.length()==0){
			logDebug("getIvParameterSpec for key '"+key+"' IvSpec not available");
			return null;
		}
		byte[] ivSpec = decodeBase64(ivSpecB64);
		if(ivSpec==null){
			logDebug("getIvParameterSpec IvSpec for key '"+key+"' available");
			return null;
		}
		logDebug("getIvParameterSpec IvSpec for key '"+key+"' available");
		return new IvParameterSpec(ivSpec);
	}

	/**
	 * Every log line gets the same prefix so this handler's output can be filtered.
	 */
	private void logDebug(String s){
		AppLogger.debug("FINGERPRINT_HANDLER "+s);
	}
	private void logError(String s, Exception e){
		AppLogger.error("FINGERPRINT_HANDLER "+s, e);
	}
	private void logInfo(String s){
		AppLogger.info("FINGERPRINT_HANDLER "+s);
	}



	/*
	 * Keychain specific methods
	 */

	/**
	 * Encrypts the value with the fingerprint-protected key and stores it under the given key.
	 * Unless updating, fails if an item already exists for that key.
	 */
	private void saveWithTouchId(final CallContext callContext, boolean update) {
		// The request must carry string "key" and "value" entries; a value of another type fails
		// the cast and ends in the outer catch with INTERNAL_COMPONENT_ERROR. "prompt" is optional
		// and goes to the dialog.
		logDebug("saveWithTouchId called");
		try {
            final String key= (String)callContext.getCommand().getRequestData().get("key");
            final String value=(String)callContext.getCommand().getRequestData().get("value");
            String dialogInfo = callContext.getCommand().getRequestData().optString("prompt", null);

			// The duplicate check applies only to a new save; an update overwrites whatever is
			// stored.
			if (!update && hasValue(key)) {
				logDebug("saveWithTouchId Error item already exists");
				callContext.sendError(KeychainError.kKeychainJSErrorDuplicateItem);
                return;
			}

			// The dialog is posted to the UI thread first and appears later, while authentication
			// starts right away on this thread.
			showDialog(callContext, dialogInfo);

			final Cipher cipher = getCipherForEncryption();

			// Everything after this happens in the callbacks; this method returns as soon as
			// authentication has started.
			encrypt(value.getBytes(), cipher, new ResultCallback() {
				public void onSuccess(byte[] encrypted) {
                    try {
                        logDebug("saveWithTouchId onSuccess");
                        // save encrypted value to storage
                        String encryptedB64 = encodeBase64(encrypted);
                        // Ciphertext and IV are both stored under the same item key, one in each
                        // preferences store.
                        EnginePreferences.getInstance().setString(key, encryptedB64);

                        // save ivParameterSpec to storage
                        storeIvParameterSpec(key, cipher.getIV());

                        JSONObject result = new JSONObject();
                        // STATUS_CODE is the string "1", not a number.
                        result.put("STATUS_CODE", "1");
                        result.put("STATUS", "OK");

                        callContext.sendResult(result);

                        logDebug("saveWithTouchId onSuccess done.");
                    } catch (Exception e) {
                        logError("saveWithTouchId onSuccess error: " + e.getMessage(), e);
                        callContext.sendError(KeychainError.kKeychainJSErrorInternalComponent);
                    }
				}

				public void onError(KeychainError result) {
					logInfo("saveWithTouchId onError: " + result.getName() + " " + result.getDescription());
					callContext.sendError(result);
				}

			});

		} catch (Exception e) {
			logError("saveWithTouchId error: " + e.getMessage(), e);
			callContext.sendError(KeychainError.kKeychainJSErrorInternalComponent);
		}
	}

	/**
	 * An update is a save that skips the duplicate check and overwrites both the ciphertext and
	 * the IV.
	 */
	private void updateValue(final CallContext callContext) {
		logDebug("updateValue called");
		saveWithTouchId(callContext, true);
	}

    @TargetApi(Build.VERSION_CODES.M)
	private void getValue (final CallContext callContext) {
		logDebug("getValue called");
		try {
            String key= (String)callContext.getCommand().getRequestData().get("key");
            String dialogInfo = callContext.getCommand().getRequestData().optString("prompt", null);

			final String encrypted = EnginePreferences.getInstance().getStringOrDefault(key, null);
			// A stored empty string counts as missing, the same as no entry, and gives
			// ITEM_NOT_FOUND_ERROR.
			if (encrypted == null || encrypted.length()==0) {
				logDebug("getValue Value Not Found for key '"+key+"'");
				callContext.sendError(KeychainError.kKeychainJSErrorItemNotFound);
                return;
			}

			IvParameterSpec ivSpec = getIvParameterSpecForKey(key);
			// The cipher is set up before the dialog is shown, so a missing or invalid key fails
			// here with INTERNAL_COMPONENT_ERROR and no dialog.
			final Cipher cipher = getCipherForDecrypt(ivSpec);

			byte[] encryptedData = decodeBase64(encrypted);

			showDialog(callContext, dialogInfo);

			decrypt(encryptedData, cipher, new ResultCallback() {
				public void onSuccess(byte[] clearBytes) {
                    try {
                        logDebug("getValue onSuccess");
                        // The plaintext bytes are decoded as UTF-8.
                        String value = new String(clearBytes, "UTF-8");

                        JSONObject result = new JSONObject();
                        result.put("value", value);
                        result.put("STATUS_CODE", "1");
                        result.put("STATUS", "OK");

                        callContext.sendResult(result);

                        logDebug("getValue onSuccess done.");
                    } catch (Exception e) {
                        logError("getValue onSuccess error: " + e.getMessage(), e);
                        callContext.sendError(KeychainError.kKeychainJSErrorInternalComponent);
                    }
				}

				public void onError(KeychainError result) {
					logInfo("getValue onError: "+ result.getName()+" "+result.getDescription());
                    callContext.sendError(result);
				}
			});
		} catch (Exception e) {
			logError("getValue error: " + e.getMessage(), e);
			callContext.sendError(KeychainError.kKeychainJSErrorInternalComponent);
		}
	}

	/**
	 * Deletes without a fingerprint check and removes only the ciphertext; the IV entry stays in
	 * the IV file until a later save overwrites it.
	 */
	private void deleteValue(CallContext callContext) {
		logDebug("deleteValue called");
		try {
            String key= (String)callContext.getCommand().getRequestData().get("key");

			// A missing key gives ITEM_NOT_FOUND_ERROR before anything is removed.
			if (!hasValue(key)) {
				logDebug("saveWithTouchId Error item does not exist");
				callContext.sendError(KeychainError.kKeychainJSErrorItemNotFound);
                return;
			}

			EnginePreferences.getInstance().remove(key);
			logDebug("deleteValue done.");

            JSONObject result = new JSONObject();
            result.put("OPERATION", "deleteValue");
            result.put("KEY", key);
            result.put("STATUS_CODE", "1");
            result.put("STATUS", "OK");

            callContext.sendResult(result);
		} catch (Exception e) {
			logError("deleteValue error: " + e.getMessage(), e);
			callContext.sendError(KeychainError.kKeychainJSErrorInternalComponent);
		}
	}

	/**
	 * Registers this handler as the dialog's callback, so a cancel from the dialog reaches
	 * onCancel with the same CallContext.
	 */
	private void showDialog(final CallContext callContext, String dialogInfo) {
		logDebug("showDialog called");

		runOnUiThread(new Runnable() {
			public void run() {
				fingerprintDialog.setCallback(FingerprintKeychainHandler.this);
				fingerprintDialog.showDialog(activity.getFragmentManager(), callContext, dialogInfo);
			}
		});
	}
	

	/**
	 * Updates the dialog on the UI thread before the result is processed.
	 */
	private void notifyAuthSucceeded() {
		runOnUiThread(new Runnable() {
			public void run() {
				fingerprintDialog.showSuccess();
			}
		});
	}

	/**
	 * Shows a retry hint while the authentication keeps listening for another finger.
	 */
	private void notifyAuthFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				fingerprintDialog.showErrorHint();
			}
		});
	}
	


	/**
	 * Builds the error response from the entry's name and description.
	 */
	protected ServiceResponse toErrorResponse(ServiceRequest request, KeychainError error) {
		return createErrorResponse(request, error.getName(), error.getDescription());
	}
	
	
	/**
	 * Does anything only while a signal exists. Nulling it lets the error callbacks recognise the
	 * following CANCELED error as already reported, so the caller gets a single USER_CANCELLED.
	 */
	@Override
	public void onCancel(CallContext callContext) {
		logDebug("onCancel called.");
		if(cancellationSignal != null){
			cancellationSignal.cancel();
			cancellationSignal = null;
			logDebug("onCancel mCancellationSignal cancelled.");
			callContext.sendError(KeychainError.kKeychainJSErrorUserCanceled);
		}
	}


	@Override
	public void handleRequest(BridgeRequest request, BrowserView webView) {
		logDebug("handleCommand called.");

		try {
			// Runs on every request so a key invalidated since the last call is recreated before
			// use; a failure is logged and dispatch still proceeds.
			initializeSecurity();
		} catch (Exception e1) {
		    AppLogger.error("handleCommand exception", e1);
			e1.printStackTrace();
		}
		// Preconditions.checkNotNull throws NullPointerException with the given message when
		// either argument is null.
		Preconditions.checkNotNull(request, "request");
		Preconditions.checkNotNull(webView, "webView");
		// The first bridge parameter holds the command; its operation name picks the action below.
		ServiceRequest command = new ServiceRequest(request.getParam(0));
		String action = command.getOperation();
		
		
		CallContext callContext = new CallContext(request, command, webView);
		
		// Names are matched case-insensitively; any other operation, including touchIDAvailable,
		// falls through to the inherited handler.
		if (action.equalsIgnoreCase("saveWithTouchID"))
			saveWithTouchId(callContext, false);
		else if (action.equalsIgnoreCase("updateValue"))
			updateValue(callContext);
		else if (action.equalsIgnoreCase("deleteValue"))
			deleteValue(callContext);
		else if (action.equalsIgnoreCase("getValue"))
			getValue(callContext);
		else
			super.handleRequest(request, webView);
	}

}
