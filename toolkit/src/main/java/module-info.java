/**
 * Exports only the toolkit package to other modules that read this one.
 */
module fr.mibevan.patrice.toolkit {
	exports fr.mibevan.patrice.toolkit;
}
