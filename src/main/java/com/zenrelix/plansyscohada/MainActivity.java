/*
 * Loads the full account list from the asset file comptes at start and shows it in a single-column
 * RecyclerView through AccountAdapter. Two lists are kept: allAccounts holds everything read, and
 * displayedAccounts, the instance the adapter renders, is refilled by filterAccounts on each
 * search edit or by LoadAccountsTask from the saved-accounts table. The navigation drawer switches
 * between all accounts, one class and favorites, tracked by showingAll and favoritesMode, and back
 * returns to the full list before leaving. onCreate creates the saved-accounts table through
 * AccountDatabase before any list work.
 */
package com.zenrelix.plansyscohada;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * This is the list handed to the adapter, so every change to it needs a notify call before it
	 * appears on screen.
	 */
	private final ArrayList<Account> displayedAccounts = new ArrayList<>();
	/**
	 * Filled once in onCreate from the asset and afterwards only read, as the source for
	 * filtering.
	 */
	private final ArrayList<Account> allAccounts = new ArrayList<>();
	private     RecyclerView    recyclerView;
	private     AccountAdapter  adapter;
	private     SQLiteDatabase  sqliteDb;
	private     Context         context;
	private     TextView        emptyView;
	private     EditText        searchField;
	private     AccountDatabase accountDb;
	            /**
	             * Package-private because AccountAdapter reads it to decide whether unsaving
	             * removes the row; it also gates LoadAccountsTask's result.
	             */
	            boolean      favoritesMode = false;
	/**
	 * While true, back leaves the activity instead of restoring the full list.
	 */
	private     boolean      showingAll    = true;

	/**
	 * Shows a dialog with clickable links. Linkify.ALL finds web, email, phone
	 * and map addresses.
	 */
	private         void showInfoDialog(String infoText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setCancelable(false);
		builder.setTitle("Information");
		SpannableString message = new SpannableString(infoText);
		Linkify.addLinks(message, Linkify.ALL);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	private         void openUrl(String myUrl) {
		try {
			if(!myUrl.startsWith("https://") && !myUrl.startsWith("http://")) {
				myUrl = "http://" + myUrl;
			}
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl)));
		}
		catch(Exception ex) {
			Toast.makeText(this.getBaseContext(), "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
		}
	}

	private         void filterAccounts() {
		String query = this.searchField.getText().toString();
		// Starts from an empty list; an empty query matches every account because contains with an
		// empty string is true.
		this.displayedAccounts.clear();
		this.adapter.notifyDataSetChanged();
		int i;
		for(i = 0; i < this.allAccounts.size(); ++i) {
			// Matches on class, number, or title ignoring spaces and case, or on the prefixed
			// forms Classe, N° and Numéro. For example, the query "Classe : 4" lowercased and
			// stripped of spaces and colons becomes classe4, which matches "Classe4" lowercased
			// for class 4.
			if(this.allAccounts.get(i).getClassName().trim().contains(query.trim()) || this.allAccounts
					.get(i).getNumber().trim().contains(query.trim()) || this.allAccounts.get(i)
					.getTitle().trim().replace(" ", "").toLowerCase().contains(query.trim()
					.replace(" ", "").toLowerCase()) || ("Classe" + this.allAccounts.get(i)
					.getClassName().trim()).toLowerCase().contains(query.trim().toLowerCase()
					.replace(" ", "").replace(":", "")) || ("N°" + this.allAccounts.get(i)
					.getNumber().trim()).toLowerCase().contains(query.trim().toLowerCase().replace(
					" ", "").replace(":", "")) || ("Numéro" + this.allAccounts.get(i)
					.getNumber().trim()).toLowerCase().contains(query.trim().toLowerCase().replace(" "
					, "").replace(":", ""))) {
				this.displayedAccounts.add(this.allAccounts.get(i));
				this.adapter.notifyDataSetChanged();
				// Scrolls to the top once rows exist, keeping the first match in view.
				if(this.recyclerView.getChildCount() > 0) {
					this.recyclerView.scrollToPosition(0);
				}
			}

		}

		// The empty view shows only when nothing matched.
		if(this.displayedAccounts.size() > 0) {
			this.emptyView.setVisibility(View.GONE);
		}
		else {
			this.emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.nav_decouvrir_ohada: {
				this.openUrl("http://www.ohada.org/index.php/fr/");
				break;
			}
			case R.id.nav_item_about: {
				this.startActivity(new Intent(this, AboutActivity.class));
				break;
			}
			case R.id.nav_item_class: {
				AlertDialog.Builder classDialog = new AlertDialog.Builder(this.context);
				classDialog.setTitle("Choisissez une classe ");
				classDialog.setItems(R.array.classe_array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int position) {
						// Setting the search text to the chosen label fires the TextWatcher, which
						// filters; the explicit call after it filters again with the same text.
						MainActivity.this.searchField.setVisibility(View.GONE);
						MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.getResources().getStringArray(R.array.classe_array)[position]);
						MainActivity.this.searchField.setText(MainActivity.this.getResources()
								.getStringArray(R.array.classe_array)[position]);
						MainActivity.this.filterAccounts();
					}
				});
				// The flags change before the dialog appears, so they hold even if the user
				// dismisses it without picking.
				this.showingAll = false;
				this.favoritesMode = false;
				classDialog.show();
				break;
			}
			case R.id.nav_item_favoris: {
				this.searchField.setVisibility(View.GONE);
				this.getSupportActionBar().setTitle("Favoris");
				// execute runs onPreExecute at once, clearing the list. onPostExecute runs later
				// on this thread, after favoritesMode below is already true, so the result is
				// kept.
				new LoadAccountsTask().execute();
				this.showingAll = false;
				this.favoritesMode = true;
				break;
			}
			case R.id.nav_item_more: {
				this.openUrl("https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
				break;
			}
			case R.id.nav_item_tous_compte: {
				this.searchField.setVisibility(View.VISIBLE);
				this.getSupportActionBar().setTitle(this.getString(R.string.app_name));
				// Clearing the text fires the filter, which refills the shown list with every
				// account.
				this.searchField.setText("");
				this.showingAll = true;
				this.favoritesMode = false;
				break;
			}
			case R.id.nav_share: {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "Le plan comptable syscohada révisé en application mobile.\n\nTéléchargez l'application " + this.getString(R.string.app_name) + " ici " + Html.fromHtml("http://short.example/app-download"));
				shareIntent.setType("text/plain");
				this.context.startActivity(Intent.createChooser(shareIntent, "Partager sur..."));
			}
		}

		((DrawerLayout)this.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		// Returning true marks the chosen item as selected in the drawer.
		return true;
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);
		// Gravity.START is the side the drawer is attached to.
		if(drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		}
		else if(this.showingAll) {
			super.onBackPressed();
		}
		else {
			// Outside the full list, back restores it the same way the all-accounts drawer item
			// does instead of leaving.
			this.searchField.setVisibility(View.VISIBLE);
			this.getSupportActionBar().setTitle(this.getString(R.string.app_name));
			this.searchField.setText("");
			this.showingAll = true;
			this.favoritesMode = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		InputStream inputStream = null;
		BufferedReader reader = null;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.rv);
		Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
		this.searchField = (EditText)this.findViewById(R.id.edt_rechercher);
		this.emptyView = (TextView)this.findViewById(R.id.tv_aucun_compte);
		this.setSupportActionBar(toolbar);
		this.context = this;
		this.accountDb = new AccountDatabase(this.context);
		// Opens the database and creates the table; any failure is shown as a storage-full warning
		// dialog.
		try {
			this.accountDb.openDatabase();
			this.accountDb.createTable();
		}
		catch(Exception ex) {
			this.showInfoDialog("Attention! La mémoire de votre téléphone est pleinne. Libérez de l'espace.");
		}

		DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		((NavigationView)this.findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
		// Passes displayedAccounts itself, so changing that list and notifying is enough to
		// refresh the screen; favoritesMode is still false here.
		this.adapter = new AccountAdapter(this.displayedAccounts, this.favoritesMode, this.context);
		// Span count 1, vertical, not reversed, gives a single-column list.
		GridLayoutManager layoutManager = new GridLayoutManager(this.context, 1, GridLayoutManager.VERTICAL, false);
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setAdapter(this.adapter);
		AssetManager assets = this.getResources().getAssets();
		try {
			inputStream = assets.open("comptes");
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			// Each line: account number followed by its title
			while((line = reader.readLine()) != null) {
				String trimmedLine = line.trim();
				if(trimmedLine.length() > 0) {

					Account account = new Account();
					// The first space-separated token is the number and the rest the title. For
					// example, "41 Clients" gives number 41, title Clients and class 4. The class
					// substring is never empty because the trimmed line starts with a non-space.
					account.setNumber(trimmedLine.split(" ")[0].trim());
					account.setTitle(trimmedLine.replace(account.getNumber(), "").trim());
					account.setClassName(account.getNumber().substring(0, 1));


					// Each account goes into both lists, so the screen shows everything before any
					// search.
					this.displayedAccounts.add(account);
					this.allAccounts.add(account);
					this.adapter.notifyDataSetChanged();
				}
			}
			// Reached only when the whole file was read without an exception.
			this.emptyView.setVisibility(View.GONE);
		} catch (Exception e) {
		} finally {
			// The stream and the reader are each closed in their own try, so a failure closing one
			// does not skip the other.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
		// afterTextChanged fires for typed edits and for setText calls from the drawer and back
		// handlers, so every text change re-filters.
		this.searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				MainActivity.this.filterAccounts();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		this.searchField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// The about item opens AboutActivity; every other item goes to the default handling.
		if(item.getItemId() == R.id.action_a_propos) {
			this.startActivity(new Intent(this, AboutActivity.class));
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	class LoadAccountsTask extends AsyncTask<Void, Void, Void> {

		// Filled off the UI thread; only onPostExecute moves it into the shown list.
		private final ArrayList<Account> loadedAccounts = new ArrayList<>();

		LoadAccountsTask() {
		}
		@Override
		protected Void doInBackground(Void[] params) {
			return this.loadAccounts(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			this.refreshViews(result);
		}

		@Override
		protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread when execute is called, emptying the screen while the query
            // runs.
            MainActivity.this.displayedAccounts.clear();
            MainActivity.this.adapter.notifyDataSetChanged();
        }

		private Void loadAccounts(Void[] noParams) {
			try {
				sqliteDb = context.openOrCreateDatabase("PlanComptableDB",
				Context.MODE_PRIVATE, null);

				// Returns saved rows newest first by temps_ajout; columns 1 to 3 are classe,
				// numero and nom in CREATE TABLE order.
				Cursor cursor = sqliteDb.rawQuery(
						"SELECT * FROM TableCompte ORDER BY temps_ajout DESC ", null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						Account account = new Account();

						account.setClassName(cursor.getString(1));
						account.setNumber(cursor.getString(2));
						account.setTitle(cursor.getString(3));

						loadedAccounts.add(account);

					}
					cursor.close();
					sqliteDb.close();
				}
			}catch (SQLiteException ex){

			}

			return null;
		}

		private void refreshViews(Void result) {
			super.onPostExecute(result);
			// A load that ends after the user left the favorites view changes nothing.
			if (!favoritesMode) {
				return;
			}
			displayedAccounts.clear();
			displayedAccounts.addAll(loadedAccounts);
			adapter.notifyDataSetChanged();
			// An empty favorites result shows the empty view instead of a blank list.
			if (displayedAccounts.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}

		}
	}
}
