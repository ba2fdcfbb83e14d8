/*
 * Mutable holder filled field by field through its setters and through addAction, with no logic
 * beyond keeping the action list. Actions accumulate in the order addAction is called. The list
 * starts empty instead of null, so callers can iterate it at once. colors, params and kikaiju stay
 * null unless set, and id is a boxed Long that is null until assigned.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One automaton as received: identity, looks, web settings, its actions in document order, and
 * the optional parameters and script worker.
 */
public class AutomatonDTO {
	private String externalId;
	private Long id;
	private String name;
	private String imageURL;
	private ColorsDTO colors;
	private String technologyInsideImageURL;
	/**
	 * Defaults to false when never set.
	 */
	private boolean followPopups;
	private String type;
	private String userAgent;
	/**
	 * getActions hands out this same list, so changes made through it show in the DTO.
	 */
	private List<ActionDTO> actions = new ArrayList<ActionDTO>();
	private ParametersDTO params;
	/**
	 * Stays null when never set; no default worker is created here.
	 */
	private KikaijuDTO kikaiju;
	
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public ColorsDTO getColors() {
		return colors;
	}
	public void setColors(ColorsDTO colors) {
		this.colors = colors;
	}
	public String getTechnologyInsideImageURL() {
		return technologyInsideImageURL;
	}
	public void setTechnologyInsideImageURL(String technologyInsideImageURL) {
		this.technologyInsideImageURL = technologyInsideImageURL;
	}
	public boolean isFollowPopups() {
		return followPopups;
	}
	public void setFollowPopups(boolean followPopups) {
		this.followPopups = followPopups;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	/**
	 * Never null; empty when the automaton has no Action element.
	 */
	public List<ActionDTO> getActions() {
		return actions;
	}
	/**
	 * No null or duplicate check: an action added twice appears twice.
	 */
	public void addAction(ActionDTO action) {
		actions.add(action);
	}
	public ParametersDTO getParams() {
		return params;
	}
	public void setParams(ParametersDTO params) {
		this.params = params;
	}
	public KikaijuDTO getKikaiju() {
		return kikaiju;
	}
	public void setKikaiju(KikaijuDTO kikaiju) {
		this.kikaiju = kikaiju;
	}
}
