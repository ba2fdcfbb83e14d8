/*
 * Top-level payload in which the automaton descriptions are the list's elements. It also carries
 * payment, merchant, endpoints, app endpoints, debug parameters, app versions, three resource
 * lists and a suspicious value. The extra data sits in fields with plain accessors and no logic.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

/**
 * ArrayList's equals and hashCode look only at the elements, so two payloads with the same
 * automatons but different payment or merchant data compare equal.
 */
public class AutomatonsDTO extends ArrayList<AutomatonDTO>{
	private static final long serialVersionUID = 1L;
	
	private PaymentDataDTO 			payment;
	private MerchantDTO		 		merchant;
	
	private EndpointsDTO 			endpoints;
	private AppEndpointsDTO			appEndpoints;		
	private ParametersDTO 			debugParams;
	private AppVersionsDTO			appVersions;	
	private BlockedResourcesDTO		blockedResources;
	private MandatoryResourcesDTO	mandatoryResources;
	private OptionalResourcesDTO	optionalResources;
	/**
	 * Stored as a raw string; nothing here parses or checks it.
	 */
	private String					suspicious;
	
	
	public AppEndpointsDTO getAppEndpoints() {
		return appEndpoints;
	}
	public void setAppEndpoints(AppEndpointsDTO appEndpoints) {
		this.appEndpoints = appEndpoints;
	}	
	
	public PaymentDataDTO getPayment() {
		return payment;
	}
	public void setPayment(PaymentDataDTO payment) {
		this.payment = payment;
	}
	public EndpointsDTO getEndpoints() {
		return endpoints;
	}
	public void setEndpoints(EndpointsDTO endpoints) {
		this.endpoints = endpoints;
	}	
	public ParametersDTO getDebugParams() {
		return debugParams;
	}
	public void setDebugParams(ParametersDTO debugParams) {
		this.debugParams = debugParams;
	}
	public AppVersionsDTO getAppVersions() {
		return appVersions;
	}
	public void setAppVersions(AppVersionsDTO appVersions) {
		this.appVersions = appVersions;
	}

	public String getSuspicious() {
		return suspicious;
	}
	public void setSuspicious(String suspicious) {
		this.suspicious = suspicious;
	}
	
	public MandatoryResourcesDTO getMandatoryResources() {
		return mandatoryResources;
	}
	public void setMandatoryResources(MandatoryResourcesDTO mandatoryResources) {
		this.mandatoryResources = mandatoryResources;
	}
	public OptionalResourcesDTO getOptionalResources() {
		return optionalResources;
	}
	public void setOptionalResources(OptionalResourcesDTO optionalResources) {
		this.optionalResources = optionalResources;
	}	
	public BlockedResourcesDTO getBlockedResources() {
		return blockedResources;
	}
	public void setBlockedResources(BlockedResourcesDTO blockedResources) {
		this.blockedResources = blockedResources;
	}
	public MerchantDTO getMerchant() {
		return merchant;
	}
	public void setMerchant(MerchantDTO merchant) {
		this.merchant = merchant;
	}
}
