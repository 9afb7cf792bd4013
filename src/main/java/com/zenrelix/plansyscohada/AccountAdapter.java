/*
 * Feeds a RecyclerView with account rows from a list it shares with its caller, building each row
 * from the vue_compte layout through AccountViewHolder. Binding looks up every account in
 * AccountDatabase to tint saved ones. Each row's options button opens a popup menu that either
 * shares the account as text or toggles its saved state in the database. After any menu choice the
 * whole list is redrawn, so tints and, in favorites mode, removed rows update at once; that mode
 * is read from the hosting MainActivity's favoritesMode field.
 */
package com.zenrelix.plansyscohada;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter {
	
	/**
	 * Replaced by the constructor with the caller's own list instance, so the caller's later clear
	 * and add calls change what is shown.
	 */
	private 				ArrayList<Account> accounts = new ArrayList<Account>();
	/**
	 * Each isSaved call on it opens and closes the database, so binding one row costs one query.
	 */
	private 		final 	AccountDatabase 	database;
					/**
					 * Set by createHolder and read in the favorites toggle to check the host
					 * activity; null until the first holder is created.
					 */
					ViewGroup 	parent;
					
	private 		final 	Context 			context;
	private 				boolean 			isFavorite;
	
	public AccountAdapter(ArrayList<Account> dataSet, boolean isFavorite, Context con) {
		this.accounts  = dataSet;
		this.context   = con;
		this.database  = new AccountDatabase(con);
		this.isFavorite=isFavorite;
		Log.e("isfavorit new adater", String.valueOf(isFavorite));
	}
	
	@Override
	public int getItemCount() {
		return accounts.size();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	/**
	 * Inflates with attachToRoot false because RecyclerView attaches the row itself, and records
	 * the parent for the host check in the popup handler.
	 */
	public AccountViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.vue_compte, parent, false);
		this.parent = parent;
		return new AccountViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindAccount((AccountViewHolder)holder, position);
	}
	
	/**
	 * The click handlers read the holder's current adapter position rather than the bound one,
	 * since rows can shift between binding and the click.
	 */
	public void bindAccount(final AccountViewHolder holder, final int position) {
		holder.classLabel.setText("Classe : " + accounts.get(position).getClassName());
		holder.numberLabel.setText("N° : " + accounts.get(position).getNumber());
		holder.titleLabel.setText(accounts.get(position).getTitle());
		
		// A one-character number marks a class heading, because MainActivity takes the class from
		// the number's first character. For example, number "4" hides the number label and "41"
		// shows it.
		if(accounts.get(position).getNumber().trim().length() == 1) {
			
			holder.optionsButton.setTextColor(context.getResources().getColor(R.color.colorNoir));
			holder.numberLabel.setVisibility(View.INVISIBLE);
			
		} else {
			holder.numberLabel.setVisibility(View.VISIBLE);
			holder.numberLabel.setVisibility(View.VISIBLE);
			holder.optionsButton.setTextColor(context.getResources().getColor(R.color.colorBlanc));
		}
		
		// Rows already in the saved table get the favorites background; matching is by number
		// only.
		if (database.isSaved(accounts.get(position))) {
			holder.titleLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackFavoris));
		} else {
			holder.titleLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlanc));
		}
		
		holder.optionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					PopupMenu menuPopUpDialog = new PopupMenu(
							context, holder.optionsButton);
					
					menuPopUpDialog.inflate(R.menu.menu_numero_compte_item);
					
					// When the account is already saved, the second item of the inflated menu is
					// relabelled for removal, so the same entry toggles both ways.
					if(database.isSaved(accounts.get(holder.getAdapterPosition()))) {
						menuPopUpDialog.getMenu().getItem(1).setTitle(
								context.getString(R.string.str_retirer_des_favoris));
					}
					
					menuPopUpDialog.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {@Override public boolean onMenuItemClick(MenuItem item)
							{switch(item.getItemId()) {
								
								case R.id.action_partager_vue_compte:
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									// Builds plain text from class, number and title and sends it
									// through a chooser, so the user picks the receiving app.
									shareIntent.putExtra(Intent.EXTRA_TEXT, "Plan comptable syscohada révisé.\n\nClasse : " + accounts.get(holder.getAdapterPosition()).getClassName() + 
											"\nCompte N° : " + accounts.get(holder.getAdapterPosition()).getNumber() + "\n" + 
											accounts.get(holder.getAdapterPosition()).getTitle() + "\n\n" + 
											"\nRetrouvez plus facilement les compte du plan comptable syscohada révisé en téléchargeant l'application " + 
											context.getString(R.string.app_name) + " ici " + Html.fromHtml("http://short.example/app-download"));
									context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.str_partager_avec)));
								break;
								
								case R.id.action_favoris_vue_compte:
									// A saved account is deleted by number and an unsaved one is
									// inserted; the options text colour follows the new state.
									if(database.isSaved(accounts.get(holder.getAdapterPosition()))) {
										holder.optionsButton.setTextColor(context.getResources().getColor(R.color.colorBlanc));
										database.deleteAccount(accounts.get(holder.getAdapterPosition()));
										// In the favorites list, an account removed from favorites leaves the list
										if(parent.getContext() instanceof MainActivity) {
											if (((MainActivity)context).favoritesMode) {
												// Removes the row at the position captured at bind
												// time from the list MainActivity also displays.
												accounts.remove(position);
											}
										}
									} else {
										database.saveAccount(accounts.get(holder.getAdapterPosition()));
										holder.optionsButton.setTextColor( context.getResources().getColor(R.color.colorBackFavoris));
									}
								break;
							}
							// Redraws every row so backgrounds rebind from the database and
							// removed rows vanish; returning false leaves the click unconsumed.
							notifyDataSetChanged();
							return false;
						}
						
					});
					menuPopUpDialog.show();
				}
			});
	}	
	/**
	 * Caches the four TextViews of one row so binding does not search the view tree again.
	 */
	class AccountViewHolder extends RecyclerView.ViewHolder {
		
		final TextView classLabel;
		final TextView optionsButton;
		final TextView numberLabel;
		final TextView titleLabel;
		
		public AccountViewHolder(View view) {
			super(view);
			this.classLabel   = (TextView) view.findViewById(R.id.tv_classe);
			this.numberLabel  = (TextView) view.findViewById(R.id.tv_numero_compte);
			this.titleLabel   = (TextView) view.findViewById(R.id.tv_nom_compte);
			this.optionsButton= (TextView) view.findViewById(R.id.tv_option_vue_compte);
		}
	}
}
