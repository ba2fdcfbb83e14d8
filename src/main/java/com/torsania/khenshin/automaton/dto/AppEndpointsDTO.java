/*
 * Groups five app endpoint descriptions, one for each notification: operation cancel, complete,
 * failure, delayed and pre-authorization. Each field starts null, and the accessors store and
 * return values unchanged. A caller must therefore check for null before using an endpoint that
 * the input did not provide.
 */
package com.torsania.khenshin.automaton.dto;

public class AppEndpointsDTO {
	private AppEndpointDTO 	notifyOperationCancel;
	private AppEndpointDTO 	notifyOperationComplete;
	private AppEndpointDTO 	notifyOperationFailure;
	private AppEndpointDTO 	notifyPreAuthorization;
	private AppEndpointDTO 	notifyOperationDelayed;

	public AppEndpointDTO getNotifyOperationCancel() {
		return notifyOperationCancel;
	}
	public void setNotifyOperationCancel(AppEndpointDTO notifyOperationCancel) {
		this.notifyOperationCancel = notifyOperationCancel;
	}
	public AppEndpointDTO getNotifyOperationComplete() {
		return notifyOperationComplete;
	}
	public void setNotifyOperationComplete(AppEndpointDTO notifyOperationComplete) {
		this.notifyOperationComplete = notifyOperationComplete;
	}
	public AppEndpointDTO getNotifyOperationFailure() {
		return notifyOperationFailure;
	}
	public void setNotifyOperationFailure(AppEndpointDTO notifyOperationFailure) {
		this.notifyOperationFailure = notifyOperationFailure;
	}
	public AppEndpointDTO getNotifyPreAuthorization() {
		return notifyPreAuthorization;
	}
	public void setNotifyPreAuthorization(AppEndpointDTO notifyPreAuthorization) {
		this.notifyPreAuthorization = notifyPreAuthorization;
	}
	public AppEndpointDTO getNotifyOperationDelayed() {
		return notifyOperationDelayed;
	}
	public void setNotifyOperationDelayed(AppEndpointDTO notifyOperationDelayed) {
		this.notifyOperationDelayed = notifyOperationDelayed;
	}	
}
