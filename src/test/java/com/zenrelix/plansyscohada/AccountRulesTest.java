/*
 * Checks, through Robolectric, the rules that the list and the favourites rest on. It reuses
 * MainActivityTest's helpers to start the activity, type a search and read bound rows, but it
 * drives AccountDatabase directly with no activity.
 */
package com.zenrelix.plansyscohada;

import static com.zenrelix.plansyscohada.MainActivityTest.list;
import static com.zenrelix.plansyscohada.MainActivityTest.search;
import static com.zenrelix.plansyscohada.MainActivityTest.shown;
import static com.zenrelix.plansyscohada.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: the search forms, the asset's line rule and the favourites table. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void searchMatchesEachForm() {
		MainActivity activity = start();
		// A bare digit keeps exactly these three accounts, in this order.
		search(activity, "9");
		assertEquals(List.of("N° : 89", "N° : 9", "N° : 90"), shown(activity, R.id.tv_numero_compte));
		search(activity, "classe 8");
		assertEquals(4, list(activity).getAdapter().getItemCount());
		assertEquals("Classe : 8", shown(activity, R.id.tv_classe).get(3));
		search(activity, "Numéro 401");
		assertEquals(List.of("N° : 401", "N° : 4011"), shown(activity, R.id.tv_numero_compte));
		// Upper case and a missing space between words still find the title, so the match ignores
		// case and spacing.
		search(activity, "REPORTÀ NOUVEAU");
		assertEquals(List.of("Report à nouveau"), shown(activity, R.id.tv_nom_compte));
		// An empty query gives back all 43 rows, which is the asset's count of non-blank lines.
		search(activity, "");
		assertEquals(43, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void eachAssetLineGivesNumberTitleAndClass() throws Exception {
		MainActivity activity = start();
		RecyclerView.Adapter adapter = list(activity).getAdapter();
		// One holder, built with view type 0, is rebound for every position, so each bind must
		// overwrite all three texts.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), 0);
		int position = 0;
		try (BufferedReader asset = new BufferedReader(new InputStreamReader(activity.getAssets().open("comptes"), "UTF-8"))) {
			for (String line; (line = asset.readLine()) != null; ) {
				if (line.trim().isEmpty()) {
					continue;
				}
				// The number is the text before the first space, so a non-blank line with no space
				// would make substring throw. For example, "13 Résultat net de l'exercice" gives
				// number 13, class 1, and the title after that one space.
				String number = line.substring(0, line.indexOf(' '));
				adapter.bindViewHolder(holder, position++);
				assertEquals("Classe : " + number.charAt(0), text(holder, R.id.tv_classe));
				assertEquals("N° : " + number, text(holder, R.id.tv_numero_compte));
				assertEquals(line.substring(number.length() + 1), text(holder, R.id.tv_nom_compte));
			}
		}
		assertEquals(position, adapter.getItemCount());
	}

	@Test
	public void favouritesAreSavedFoundAndDeletedByNumber() {
		// openDatabase and then createTable run before any save or lookup.
		AccountDatabase database = new AccountDatabase(RuntimeEnvironment.getApplication());
		database.openDatabase();
		database.createTable();
		Account result = account("1", "13", "Résultat net de l'exercice");
		assertFalse(database.isSaved(result));
		database.saveAccount(result);
		database.saveAccount(account("4", "401", "Fournisseurs, dettes en compte"));
		// A favourite is matched by number alone: number 13 with another class and title counts as
		// saved, while 131 with the same title does not.
		assertTrue(database.isSaved(account("9", "13", "un autre titre")));
		assertFalse(database.isSaved(account("1", "131", "Résultat net de l'exercice")));

		database.deleteAccount(account("9", "13", "un autre titre"));
		assertFalse(database.isSaved(result));
		assertTrue(database.isSaved(account("4", "401", "Fournisseurs, dettes en compte")));
		// The private connection is read by reflection to check that deleteAccount leaves it
		// closed.
		assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(database, "database")).isOpen());
	}

	private static String text(RecyclerView.ViewHolder holder, int id) {
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}

	private static Account account(String className, String number, String title) {
		Account account = new Account();
		account.setClassName(className);
		account.setNumber(number);
		account.setTitle(title);
		return account;
	}
}
