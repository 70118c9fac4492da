/*
 * Callback contract with five no-argument hooks, one for each offer action-sheet choice.
 */
package io.fruitful.helpmebuy.ui;

public interface IActionSheet {
	public void onHelpBuyer();
	public void onRemoveFavorite();
	public void onAddToFavorite();
	public void onCopyOffer();
	public void onReportInppropriate();
}
