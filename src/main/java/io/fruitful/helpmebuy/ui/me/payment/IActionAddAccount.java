/*
 * Callback contract for reporting a newly added account email.
 */
package io.fruitful.helpmebuy.ui.me.payment;

public interface IActionAddAccount {

	public void onAddAcount(String email);
}
