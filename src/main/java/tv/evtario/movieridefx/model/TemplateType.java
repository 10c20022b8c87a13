/*
 * Template kinds; each constant name is the value stored per product.
 */
package tv.evtario.movieridefx.model;

/**
 * Kind of a product's template; stored in the products table by name.
 */
public enum TemplateType {
	template_body_insert,
	template_face_insert,
	template_overlay_fx,
	service
}
