/*
 * Mutable bean with no validation: every setter stores its argument as given, and unset fields
 * keep Java defaults (0, false, null). State and type hold enums whose constant names are the
 * values the table stores.
 */
package tv.evtario.movieridefx.model;

/**
 * One row of the products table, one field per column.
 */
public class Product {

	/**
	 * Row id as a long; UsageTracker casts it to int when it stores the free product.
	 */
	private long id;
	private String sku;
	private String name;
	private int version;
	private String storePoster;
	private String previewClip;
	private String template;
	private boolean active;
	private int sortOrder;
	private Availability state;
	private TemplateType type;
	private boolean freeWithAds;
	private String nextEpisodeSku;
	/**
	 * A resource id; 0 when unset, which ToastHelper.loadBitmap maps to no bitmap.
	 */
	private int nextEpisodeImageResourceId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getStorePoster() {
		return storePoster;
	}

	public void setStorePoster(String storePoster) {
		this.storePoster = storePoster;
	}

	public String getPreviewClip() {
		return previewClip;
	}

	public void setPreviewClip(String previewClip) {
		this.previewClip = previewClip;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Availability getState() {
		return state;
	}

	public void setState(Availability state) {
		this.state = state;
	}

	public TemplateType getType() {
		return type;
	}

	public void setType(TemplateType type) {
		this.type = type;
	}

	public boolean isFreeWithAds() {
		return freeWithAds;
	}

	public void setFreeWithAds(boolean freeWithAds) {
		this.freeWithAds = freeWithAds;
	}

	public String getNextEpisodeSku() {
		return nextEpisodeSku;
	}

	public void setNextEpisodeSku(String nextEpisodeSku) {
		this.nextEpisodeSku = nextEpisodeSku;
	}

	public int getNextEpisodeImageResourceId() {
		return nextEpisodeImageResourceId;
	}

	public void setNextEpisodeImageResourceId(int nextEpisodeImageResourceId) {
		this.nextEpisodeImageResourceId = nextEpisodeImageResourceId;
	}
}
