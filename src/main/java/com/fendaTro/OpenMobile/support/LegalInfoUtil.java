/*
 * Resolves the terms of use or privacy policy text. The Partner resource key is checked first.
 * Next, an unbranded build asks the second notification source. A branded build instead reads a
 * file under the app's private Profile/Custom directory, named by a string resource, and falls
 * back to a key lookup only when the package-list check passes. When nothing is found the result
 * is an empty string. The presence checks simply load the full text and test it for emptiness.
 */
package com.fendaTro.OpenMobile.support;

import android.content.Context;

import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationSource;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class LegalInfoUtil {

	/**
	 * These package-name lists are consulted by the branded fallback when no custom file exists.
	 */
	private static final List<String> partnerOnePackages = Arrays.asList("com.partnerone.app", "com.partnerone.app.debug");
	private static final List<String> partnerTwoPackages = Arrays.asList("com.partnertwo.app", "com.partnertwo.app.debug");
	private static final List<String> partnerThreePackages = Arrays.asList("com.partnerthree.app", "com.partnerthree.app.debug");
	private static final List<String> partnerFourPackages = Arrays.asList("com.partnerfour.app", "com.partnerfour.app.debug");

	private enum LegalDocType {
		TERMS,
		PRIVACY
	}

	private static boolean fileExists(String fileName){
		File file = new File(fileName);
		return file.exists();
	}

	private static String getFileKey(LegalDocType docType) {
		return docType == LegalDocType.TERMS ? "EULA.TermsOfUseText" : "EULA.PrivacyPolicyText";
	}

	private static String getCustomFilePath(String fileName) {
		// The File from getDir becomes its path through string concatenation, with Custom/ and the
		// file name appended.
		return App.getContext().getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + fileName;
	}

	private static String loadLegalText(LegalDocType docType) {
		String resourceKey = getFileKey(docType);
		String legalFile = NotificationsManager.getInstance().getResourceValue(NotificationSource.Partner, resourceKey);
		// Starts empty, so every path that finds nothing returns an empty string.
		StringBuffer fileData = new StringBuffer("");

		// A non-empty Partner value wins regardless of branding.
		if (!TextUtil.isNullOrEmpty(legalFile))
			return legalFile;

		if (!App.isBranded()) {
			legalFile = NotificationsManager.getInstance().getResourceValue(NotificationSource.iPass, resourceKey);
			if (!TextUtil.isNullOrEmpty(legalFile)) {
				return legalFile;
			}
		} else {
			String fileName = getCustomFilePath(getFileNameResource(docType));
			if (fileExists(fileName)) {
				BufferedReader reader = null;
				FileInputStream stream = null;

				try {
					stream = new FileInputStream(new File(fileName));
					reader = new BufferedReader(new InputStreamReader(stream));
					String lineBuffer;
					while ((lineBuffer = reader.readLine()) != null) {
						// readLine strips line terminators, so the lines are joined with no
						// separator between them.
						fileData.append(lineBuffer);
					}
				} catch (Exception ex) {
					// A read failure is only logged, and whatever was appended before it is still
					// returned.
					Logger.error("OM.LegalInfoUtil", ex);
				} finally {
					try {
						if(stream != null) stream.close();
						if(reader != null) reader.close();
					} catch (IOException ioe) {
						Logger.error("OM.LegalInfoUtil", ioe);
					}
				}

			} else if (partnerOnePackages.contains("com.fendaTro.OpenMobile") ||
					partnerTwoPackages.contains("com.fendaTro.OpenMobile") ||
					partnerThreePackages.contains("com.fendaTro.OpenMobile") ||
					partnerFourPackages.contains("com.fendaTro.OpenMobile")) {
				resourceKey = getFileKey(docType);
				legalFile = NotificationsManager.getInstance().getResourceValue(NotificationSource.iPass, resourceKey);
				if (!TextUtil.isNullOrEmpty(legalFile)) {
					return legalFile;
				}
			}
		}

		return fileData.toString();
	}

	private static String getFileNameResource(LegalDocType docType){
		return docType == LegalDocType.TERMS ? App.getContext().getString(R.string.terms_of_use_file_name)
				: App.getContext().getString(R.string.privacy_policy_file_name);
	}

	private static boolean hasLegalText(LegalDocType docType) {
		// Loads the whole document just to test it, so a branded build rereads the custom file on
		// each check.
		return !TextUtil.isNullOrEmpty(loadLegalText(docType));
	}
	
	public static String getPrivacyFile() {
		return loadLegalText(LegalDocType.PRIVACY);
	}

	public static String getTermsFile() {
		return loadLegalText(LegalDocType.TERMS);
	}

	public static boolean isPrivacyFilePresent() {
		return hasLegalText(LegalDocType.PRIVACY);
	}
	
	public static boolean isTermsFilePresent(){
		return hasLegalText(LegalDocType.TERMS);
	}
}
