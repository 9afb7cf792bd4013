/*
 * Runs the app's jobs through MainActivity as Robolectric starts it, clicking and typing as a user
 * would. The static helpers are shared with AccountRulesTest. Most of them end by idling the main
 * looper, so posted work such as filtering, layout and popups has finished before anything is
 * read. The tests cover the full list, search, the class and favourites views, sharing, links, the
 * about screen, the back button and a database that fails to open.
 */
package com.zenrelix.plansyscohada;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity start() {
		// setup() takes the activity through create, start, resume and becoming visible, so its
		// views are laid out when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle() {
		// Runs every task already queued on the main looper. Without it, views changed by a click
		// or a text change could still show the old state.
		shadowOf(getMainLooper()).idle();
	}

	static RecyclerView list(MainActivity activity) {
		return activity.findViewById(R.id.rv);
	}

	/** The texts of one view id in every row the list has bound, top to bottom. */
	static List<String> shown(MainActivity activity, int id) {
		List<String> texts = new ArrayList<>();
		RecyclerView list = list(activity);
		// Only the children the RecyclerView has laid out are read, so this sees just the rows
		// that fit on screen, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	static View row(MainActivity activity, int position) {
		// findViewHolderForAdapterPosition gives no holder for a row that is not laid out, so the
		// row is scrolled into view and the looper idled first.
		list(activity).scrollToPosition(position);
		idle();
		return list(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Clicks a row's options text and returns the list of the popup it opens. */
	static ListView popup(MainActivity activity, int position) {
		row(activity, position).findViewById(R.id.tv_option_vue_compte).performClick();
		idle();
		// The popup is taken as the latest one the application shadow recorded, which is the menu
		// that the click just opened.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void choose(ListView popup, int item) {
		// No view and id 0 are passed, which is enough to trigger the item listener by position.
		popup.performItemClick(null, item, 0);
		idle();
	}

	static void drawer(MainActivity activity, int id) {
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	static void chooseClass(MainActivity activity, int position) {
		drawer(activity, R.id.nav_item_class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
		idle();
	}

	static String title(MainActivity activity) {
		return activity.getSupportActionBar().getTitle().toString();
	}

	static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	static void search(MainActivity activity, String query) {
		((TextView) activity.findViewById(R.id.edt_rechercher)).setText(query);
		idle();
	}

	static Intent sharedIntent(MainActivity activity) {
		// getNextStartedActivity takes the intent off the queue, so each call sees only the next
		// activity that was started.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT extra.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent;
	}

	@Test
	public void startListsEveryAccountOfTheAsset() {
		MainActivity activity = start();
		assertEquals(43, list(activity).getAdapter().getItemCount());
		assertEquals(activity.getString(R.string.app_name), title(activity));
		assertEquals(View.GONE, visibility(activity, R.id.tv_aucun_compte));

		// Row 0 is a class heading: its number stays INVISIBLE, keeping its space, and its options
		// text is opaque black. An account row such as row 1 shows its number, and its options
		// text is opaque white.
		View heading = row(activity, 0);
		assertEquals("Classe : 1", ((TextView) heading.findViewById(R.id.tv_classe)).getText().toString());
		assertEquals("Comptes de ressources durables", ((TextView) heading.findViewById(R.id.tv_nom_compte)).getText().toString());
		assertEquals(View.INVISIBLE, heading.findViewById(R.id.tv_numero_compte).getVisibility());
		assertEquals(0xFF000000, ((TextView) heading.findViewById(R.id.tv_option_vue_compte)).getCurrentTextColor());
		View account = row(activity, 1);
		assertEquals("N° : 10", ((TextView) account.findViewById(R.id.tv_numero_compte)).getText().toString());
		assertEquals(View.VISIBLE, account.findViewById(R.id.tv_numero_compte).getVisibility());
		assertEquals(0xFFFFFFFF, ((TextView) account.findViewById(R.id.tv_option_vue_compte)).getCurrentTextColor());
	}

	@Test
	public void searchFiltersTheListAndShowsWhenNothingMatches() {
		MainActivity activity = start();
		search(activity, "N° 401");
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals(List.of("N° : 401", "N° : 4011"), shown(activity, R.id.tv_numero_compte));
		assertEquals(View.GONE, visibility(activity, R.id.tv_aucun_compte));

		search(activity, "introuvable");
		assertEquals(0, list(activity).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, visibility(activity, R.id.tv_aucun_compte));
	}

	@Test
	public void classChoiceListsOnlyThatClass() {
		MainActivity activity = start();
		// Position 3 of the class dialog is class 4. That view hides the search box and lists 8
		// rows, each labelled class 4.
		chooseClass(activity, 3);
		assertEquals("Classe : 4", title(activity));
		assertEquals(View.GONE, visibility(activity, R.id.edt_rechercher));
		assertEquals(8, list(activity).getAdapter().getItemCount());
		for (String label : shown(activity, R.id.tv_classe)) {
			assertEquals("Classe : 4", label);
		}
	}

	@Test
	public void allAccountsRestoresTheFullList() {
		MainActivity activity = start();
		int all = list(activity).getAdapter().getItemCount();
		chooseClass(activity, 3);
		// Returning to all accounts brings back the app name as the title, the search box, and the
		// count taken before the class was chosen.
		drawer(activity, R.id.nav_item_tous_compte);
		assertEquals(activity.getString(R.string.app_name), title(activity));
		assertEquals(View.VISIBLE, visibility(activity, R.id.edt_rechercher));
		assertEquals(all, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void favouriteTogglesOnAndOff() {
		MainActivity activity = start();
		int favoris = activity.getColor(R.color.colorBackFavoris);
		ListView menu = popup(activity, 5);
		// Item 1 of a row's popup reads "add to favourites" or "remove from favourites" according
		// to whether that account is saved. Choosing it flips the title's background between the
		// favourite colour and white.
		assertEquals(activity.getString(R.string.str_ajouter_aux_favoris), ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
		choose(menu, 1);
		TextView title = row(activity, 5).findViewById(R.id.tv_nom_compte);
		assertEquals("Résultat net de l'exercice", title.getText().toString());
		assertEquals(favoris, ((ColorDrawable) title.getBackground()).getColor());

		menu = popup(activity, 5);
		assertEquals(activity.getString(R.string.str_retirer_des_favoris), ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
		choose(menu, 1);
		title = row(activity, 5).findViewById(R.id.tv_nom_compte);
		assertEquals(activity.getColor(R.color.colorBlanc), ((ColorDrawable) title.getBackground()).getColor());
	}

	@Test
	public void favouritesListNewestFirstAndDropsARemovedOne() throws Exception {
		// This executor runs AsyncTask background work at once on the calling thread, so
		// favourites load without waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = start();
		drawer(activity, R.id.nav_item_favoris);
		assertEquals("Favoris", title(activity));
		assertEquals(View.GONE, visibility(activity, R.id.edt_rechercher));
		assertEquals(View.VISIBLE, visibility(activity, R.id.tv_aucun_compte));

		drawer(activity, R.id.nav_item_tous_compte);
		// Row 2 (account 101) is saved first and row 1 (account 10) a second later. The favourites
		// view then lists 10 before 101, newest first.
		choose(popup(activity, 2), 1);
		Thread.sleep(1100); // the saved time has whole seconds
		choose(popup(activity, 1), 1);
		drawer(activity, R.id.nav_item_favoris);
		assertEquals(List.of("N° : 10", "N° : 101"), shown(activity, R.id.tv_numero_compte));
		assertEquals(View.GONE, visibility(activity, R.id.tv_aucun_compte));

		// In the favourites view, item 1 of row 0 removes account 10, and the list drops it
		// straight away.
		choose(popup(activity, 0), 1);
		assertEquals(List.of("N° : 101"), shown(activity, R.id.tv_numero_compte));

		// A load that ends after the user picked all accounts adds nothing to that list.
		List<Runnable> loads = new ArrayList<>();
		// Loads are now only queued. The favourites load runs after all accounts is picked, and
		// the final check shows it leaves the 43 rows untouched.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		drawer(activity, R.id.nav_item_favoris);
		drawer(activity, R.id.nav_item_tous_compte);
		loads.get(0).run();
		idle();
		assertEquals(43, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void shareAnAccountSendsItsText() {
		MainActivity activity = start();
		// Item 0 of a row's popup shares that account. The text puts "Compte N° : 101" and the
		// title on separate lines.
		choose(popup(activity, 2), 0);
		String text = sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Compte N° : 101\nCapital social"));
	}

	@Test
	public void shareTheAppSendsText() {
		MainActivity activity = start();
		drawer(activity, R.id.nav_share);
		String text = sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(activity.getString(R.string.app_name)));
	}

	@Test
	public void linkOpensItsUrlOrShowsAToast() {
		MainActivity activity = start();
		drawer(activity, R.id.nav_decouvrir_ohada);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.ohada.org/index.php/fr/", view.getDataString());

		// With this check on, starting an activity that nothing resolves fails. This sends the
		// "more" link down its error path, which shows the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		drawer(activity, R.id.nav_item_more);
		assertEquals("Une erreur s'est produite", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutOpensFromTheOptionsMenuAndTheDrawer() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_a_propos);
		Intent fromMenu = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), fromMenu.getComponent().getClassName());
		drawer(activity, R.id.nav_item_about);
		Intent fromDrawer = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), fromDrawer.getComponent().getClassName());

		// The intent from the drawer is used to start AboutActivity, to check that it starts and
		// stays open.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromDrawer).setup().get();
		assertFalse(about.isFinishing());
	}

	@Test
	public void backClosesTheDrawerThenLeavesAViewThenExits() {
		MainActivity activity = start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		chooseClass(activity, 0);
		drawer.openDrawer(Gravity.START, false);
		idle();
		activity.onBackPressed();
		// Lets the drawer's timed close callbacks run, as a second passes on the looper.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll(); // a frame's draw ends the closing slide
		idle();
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertEquals("Classe : 1", title(activity));

		// The first back only closed the drawer. This one leaves the class view for all 43
		// accounts without finishing, and the third back finishes the activity.
		activity.onBackPressed();
		idle();
		assertEquals(activity.getString(R.string.app_name), title(activity));
		assertEquals(43, list(activity).getAdapter().getItemCount());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storageErrorShowsTheDialogAndTheListStillLoads() {
		// A directory made where the database file goes stops it from opening. The activity shows
		// a dialog mentioning "mémoire" but still lists all 43 accounts from the asset.
		RuntimeEnvironment.getApplication().getDatabasePath("PlanComptableDB").mkdirs();
		MainActivity activity = start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("mémoire"));
		assertEquals(43, list(activity).getAdapter().getItemCount());
	}
}
