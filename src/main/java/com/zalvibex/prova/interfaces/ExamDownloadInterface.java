/*
 * Download callbacks: success with the TestInfo, failure with no detail, and progress against a
 * maximum.
 */
package com.zalvibex.prova.interfaces;

import com.zalvibex.prova.model.TestInfo;

public interface ExamDownloadInterface {
	public abstract void onSuccess(TestInfo examInfo);
	public abstract void onFailure();
	public abstract void onUpdateProgress(int progress, int max);
}
