/*
 * Gives an ExamDownloadInterface whose three callbacks do nothing, so a subclass overrides only
 * those it needs.
 */
package com.zalvibex.prova.interfaces;

import com.zalvibex.prova.model.TestInfo;

public class ExamDownloadHandler implements ExamDownloadInterface {

	@Override
	public void onSuccess(TestInfo examInfo) {
	}

	@Override
	public void onFailure() {
	}

	@Override
	public void onUpdateProgress(int progress, int max) {
	}
}
