/*
 * Shop screen listing the notebooks the server offers, with the user's coin balance and buy
 * buttons. The activity hosts ShopFragment inside ModalActivity and sends users who are not logged
 * in to LoginActivity. When started, the fragment loads the user's credits and the collection list
 * from RestService. It flattens every collection's notebooks into allNotebooks and hands a copy to
 * ShopAdapter. Two spinners in the list header set collectionFilter and ageFilter, and filter()
 * rebuilds the adapter's list from collections after each change. Each row's buy button calls back
 * through ShopHandler into the fragment, which opens the purchase dialogs and reloads the credits
 * once a purchase or promotional code finishes.
 */
package com.dorvatia.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.ModalActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.collections.CuadernoActivity;
import com.dorvatia.dialogs.BuyConfirmDialogFragment;
import com.dorvatia.dialogs.BuycoinsDialogFragment;
import com.dorvatia.dialogs.NotebookAlreadyBoughtDialogFragment;
import com.dorvatia.dialogs.PromotionalCodeDialogFragment;
import com.dorvatia.entity.Collection;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.dto.CollectionResponse;
import com.dorvatia.entity.dto.UserInfoResponse;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.users.LoginActivity;
import com.dorvatia.users.ProfilesActivity;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopActivity extends ModalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // A user who is not logged in goes to the login screen with this class passed as
        // "lastView", and this activity finishes.
        if (!RubioUtils.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("lastView", ShopActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected RubioFragment getInsideFragment() {
        // Returns a new fragment on each call.
        return ShopFragment.create();
    }

    public static class ShopFragment extends RubioFragment {

        private ListView notebooksListView;
        /**
         * Balance label in the list header; getUserInfo writes into it only while the fragment is
         * resumed.
         */
        TextView rubiQuantityText;
        TextView filterText;
        LinearLayout filterContainer;
        ArrayAdapter<String> adapterCollection;
        ArrayAdapter<CharSequence> adapterAge;
        private ShopAdapter adapter;
        /**
         * Latest successful user info; it stays null until getUserInfo succeeds, and the buy
         * handler refuses purchases while it is null.
         */
        UserInfoResponse userInfo;
        /**
         * Notebooks of every loaded collection in collection order. filter() copies it into the
         * adapter when no filter is set, and a null server body sets it to null.
         */
        List<Notebook> allNotebooks = new ArrayList<>();
        /**
         * Current spinner selections; null means the first, unfiltered entry is selected.
         */
        private String collectionFilter, ageFilter;
        /**
         * Server collections; filter() does nothing while this is null.
         */
        List<Collection> collections;

        public static ShopFragment create() {
            return new ShopFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_shop, container, false);
            recoverViews(rootView);
            return rootView;
        }

        private void recoverViews(View view) {
            notebooksListView = (ListView) view.findViewById(R.id.shop_listview);
            // The header is inflated without a parent and added as a ListView header, so the
            // spinners and balance scroll with the rows.
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.shop_header, null);
            rubiQuantityText = (TextView) header.findViewById(R.id.shop_money);
            filterContainer = (LinearLayout) header.findViewById(R.id.shop_filter_layout);
            filterText = (TextView) header.findViewById(R.id.shop_filter_text);
            filterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideFilterContainer();
                }
            });
            notebooksListView.addHeaderView(header);
            adapter = new ShopAdapter(getActivity());
            // An already bought notebook opens the already-bought dialog, missing user info only
            // shows a message, and otherwise the confirm dialog gets the current credits and
            // reloads user info when the purchase finishes.
            adapter.setShopHandler(new ShopHandler() {
                @Override
                public void buy(Notebook notebook) {
                    if (notebook.getBought() != null && notebook.getBought()) {
                        NotebookAlreadyBoughtDialogFragment dialog = NotebookAlreadyBoughtDialogFragment.newInstance();
                        dialog.setNotebook(notebook);
                        dialog.show(getFragmentManager(), "diag");
                    } else if (userInfo == null) {
                        RubioUtils.showMessage(getString(R.string.unable_to_load_user_information));
                    } else {
                        BuyConfirmDialogFragment dialog = BuyConfirmDialogFragment.newInstance();
                        dialog.setNotebook(notebook);
                        dialog.setRubis(userInfo.getCreditos());
                        dialog.setOnBuyFinishHandler(new FinishProcessHandler() {
                            @Override
                            public void onFinishProcess() {
                                getUserInfo();
                            }
                        });
                        dialog.show(getFragmentManager(), "diag");
                    }
                }
            });
            notebooksListView.setAdapter(adapter);

            Spinner spinnerCollection = (Spinner) header.findViewById(R.id.spinner_collection);
            spinnerCollection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the "all collections" entry, so it clears the collection
                    // filter; other entries pass their collection name.
                    filterByCollection(position > 0 ? (String) parent.getItemAtPosition(position) : null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            adapterCollection = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
            adapterCollection.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Seeds position 0 before the collections arrive; getCollections clears the adapter
            // and re-adds this entry first so position 0 keeps meaning "all".
            adapterCollection.add(getResources().getString(R.string.all_collections));
            spinnerCollection.setAdapter(adapterCollection);

            Spinner spinnerAge = (Spinner) header.findViewById(R.id.spinner_age);
            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 of the ages array means no age filter. Later entries must be
                    // integer strings because filter() parses them with Integer.valueOf.
                    filterByAge(position > 0 ? (String) parent.getItemAtPosition(position) : null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            adapterAge = ArrayAdapter.createFromResource(getActivity(), R.array.ages, R.layout.spinner_item);
            adapterAge.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerAge.setAdapter(adapterAge);

        }

        /**
         * Uses the measured height as the open or closed state: a height of 0 expands the filters,
         * and any other height collapses them to 0.
         */
        private void showHideFilterContainer() {
            int currentHeight = filterContainer.getHeight();
            if (currentHeight == 0) {
                filterContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                filterText.setText(R.string.hide_filters);
            } else {
                filterContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                filterText.setText(R.string.show_filters);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            printToolbar();
            RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_shop));
            // Without a connection nothing is requested, so the list and balance keep whatever
            // they last showed.
            if (!RubioUtils.isInternetEnabled()) {
                RubioUtils.showErrorMessage(getActivity(), getString(R.string.internet_connection_is_not_enabled));
            } else {
                getUserInfo();
                getCollections();
            }
        }

        private void printToolbar() {
            ((ModalActivity) getActivity()).setBackVisible(true);
            ((ModalActivity) getActivity()).addExtraIconOption(R.mipmap.coins, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BuycoinsDialogFragment dialog = BuycoinsDialogFragment.newInstance();
                    dialog.show(getFragmentManager(), "diag");
                }
            });
            ((ModalActivity) getActivity()).addSecondExtraIconOption(R.mipmap.ic_codes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromotionalCodeDialogFragment dialog = PromotionalCodeDialogFragment.newInstance();
                    dialog.setHandler(new PromotionalCodeDialogFragment.PromotionalCodeExangeHandler() {
                        @Override
                        public void onCodeExangeSucess() {
                            // A redeemed code may change the credit balance, so the user info is
                            // reloaded.
                            getUserInfo();
                        }
                    });
                    dialog.show(getFragmentManager(), "diag");
                }
            });
            ((ModalActivity) getActivity()).showUnloginButton();
        }

        /**
         * Fetches the logged-in user's info. Error 0 stores it and shows the credits, while an
         * error answer shows 0 rubis but keeps any earlier userInfo. The isResumed checks keep the
         * label from being written while the fragment is not resumed.
         */
        private void getUserInfo() {
            RestService.getUserInfo(RubioUtils.getLoginData().getIdUser(), new RetrofitCallback<UserInfoResponse>() {
                @Override
                public void success(UserInfoResponse userResponse, Response response) {
                    if (userResponse != null && userResponse.getMeta().getError() == 0) {
                        userInfo = userResponse;
                        if (isResumed()) {
                            rubiQuantityText.setText(userResponse.getCreditos() + " " + getString(R.string.rubis));
                        }
                    } else if (isResumed()) {
                        rubiQuantityText.setText("0 " + getString(R.string.rubis));
                    }
                }
            });
        }

        private void getCollections() {
            // Progress dialog shown during the request; every branch of both callbacks dismisses
            // it.
            final Dialog dialog = RubioUtils.createDialog(getActivity());
            RestService.getCollections(new Callback<CollectionResponse>() {
                @Override
                public void success(CollectionResponse collectionResponse, Response response) {
                    // A null body clears collections and allNotebooks, which makes filter() a
                    // no-op until the next load.
                    if (collectionResponse == null) {
                        collections = null;
                        allNotebooks = null;
                        dialog.dismiss();
                    } else {
                        collections = collectionResponse.getData();
                        if (collections == null) {
                            dialog.dismiss();
                        } else {
                            // Rebuilds the notebook list and collection spinner from scratch, so a
                            // reload after onStart does not duplicate entries.
                            allNotebooks = new ArrayList<>();
                            adapterCollection.clear();
                            adapterCollection.add(getResources().getString(R.string.all_collections));
                            for (Collection collection : collections) {
                                adapterCollection.add(collection.getName());
                                if (collection.getNotebooks() != null) {
                                    allNotebooks.addAll(collection.getNotebooks());
                                }
                            }
                            adapterCollection.notifyDataSetChanged();
                            adapterAge.notifyDataSetChanged();
                            // The adapter gets its own copy because filter() clears
                            // adapter.notebooks in place, which would otherwise empty allNotebooks
                            // too.
                            adapter.notebooks = new ArrayList<>(allNotebooks);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dialog.dismiss();
                    // Failures show the error text only when one is present; otherwise the dialog
                    // simply closes.
                    if (error != null && error.getMessage() != null) {
                        RubioUtils.showErrorMessage(getActivity(), error.getMessage());
                    }
                }
            });
        }

        private void filterByAge(String age) {
            ageFilter = age;
            filter();
        }

        private void filterByCollection(String collectionName) {
            collectionFilter = collectionName;
            filter();
        }

        /**
         * Rebuilds the visible list from the two filters. With only a collection set, it adds that
         * collection's notebooks and stops at the first name match. With only an age set, it keeps
         * every notebook whose inclusive age range contains that age. With both set, other
         * collections are skipped and the age test runs on each matching one. For example, age "5"
         * keeps a notebook aged 4 to 6 and drops one aged 6 to 8.
         */
        private void filter() {
            if (collections != null) {
                adapter.notebooks.clear();
                // With no filters, the list returns to a fresh copy of every notebook.
                if (collectionFilter == null && ageFilter == null) {
                    adapter.notebooks = new ArrayList<>(allNotebooks);
                } else {
                    for (Collection collection : collections) {
                        if (collectionFilter != null) {
                            if (collection.getName().equals(collectionFilter)) {
                                if (ageFilter == null) {
                                    if (collection.getNotebooks() != null) {
                                        adapter.notebooks.addAll(collection.getNotebooks());
                                    }
                                    break;
                                }
                            } else {
                                // Collections whose name differs from the selected one are skipped
                                // entirely.
                                continue;
                            }
                        }
                        if (ageFilter != null && collection.getNotebooks() != null) {
                            // Integer.valueOf throws NumberFormatException for a non-numeric age,
                            // hence the rule that age entries after the first are digits.
                            int ageInt = Integer.valueOf(ageFilter);
                            for (Notebook notebook : collection.getNotebooks()) {
                                if (ageInt <= notebook.getMaxAge() && ageInt >= notebook.getMinAge()) {
                                    adapter.notebooks.add(notebook);
                                }
                            }
                        }
                    }
                }
                // Notifies after every rebuild, including a rebuild that produced an empty list.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps its rows in its own notebooks list rather than in the ArrayAdapter storage. getCount
     * and getView read only that list, and the fragment replaces or edits it directly and then
     * calls notifyDataSetChanged. The resource id 0 passed to super is never used because getView
     * inflates its own layout.
     */
    private static class ShopAdapter extends ArrayAdapter<Notebook> {
        private ShopHandler handler;

        private List<Notebook> notebooks;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public ShopAdapter(Context context) {
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
            this.notebooks = new ArrayList<>();
            this.imageLoader = ImageLoader.getInstance();
        }

        private void setShopHandler(ShopHandler handler) {
            this.handler = handler;
        }

        @Override
        public int getCount() {
            return notebooks.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder pattern: a new row caches its child views in a tag, and a recycled
            // row reuses them instead of calling findViewById again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cuaderno_in_shop, parent, false);
                holder = new ViewHolder();

                holder.coverImg = (ImageView) convertView.findViewById(R.id.cuaderno_item_cover);
                holder.title = (TextView) convertView.findViewById(R.id.cuaderno_item_title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.cuaderno_item_subtitle);
                holder.price = (TextView) convertView.findViewById(R.id.cuaderno_price);
                holder.buy = (TextView) convertView.findViewById(R.id.cuaderno_buy_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Alternating stripes: even positions (0, 2, 4, …) get the lighted background, and odd
            // positions are transparent.
            if (position % 2 != 0) {
                convertView.setBackgroundResource(android.R.color.transparent);
            } else {
                convertView.setBackgroundResource(R.mipmap.row_lighted);
            }
            final Notebook notebook = notebooks.get(position);
            if (notebook != null) {
                // The image URL is MEDIA_URL followed by the notebook's image name.
                ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + notebook.getImage(), holder.coverImg);
                holder.subTitle.setText(notebook.getShortDesc());
                // The int cast drops any fraction of the price, so a price of 2.9 would display as
                // "2 rubis".
                holder.price.setText((int) notebook.getPrice() + " " + getContext().getResources().getString(R.string.rubis));
                // A new listener is set on each bind so that a recycled button targets this row's
                // notebook and not the one it showed before.
                holder.buy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.buy(notebook);
                        }
                    }
                });

                // A bought notebook's title becomes a link. LinkMovementMethod is needed for the
                // ClickableSpan to receive touches.
                if (notebook.getBought() != null && notebook.getBought()) {
                    holder.title.setMovementMethod(LinkMovementMethod.getInstance());
                    SpannableString ss = new SpannableString(notebook.getName());
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent;
                            // With a current profile, this opens the notebook by id; without one,
                            // it sends the user to profile selection instead.
                            if (RubioUtils.getCurrentProfile() != null) {

                                intent = new Intent(getContext(), CuadernoActivity.class);
                                intent.putExtra("intentNotebook", notebook.getId());
                            } else {
                                intent = new Intent(getContext(), ProfilesActivity.class);
                            }
                            getContext().startActivity(intent);
                            ((Activity) getContext()).overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Colours the link text; without this the span would use the theme's
                            // default link colour.
                            ds.setColor(getContext().getResources().getColor(R.color.draw_brown));
                        }
                    };
                    int end = notebook.getName().length();
                    // The span covers the whole name, from 0 to its length.
                    ss.setSpan(clickableSpan, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    holder.title.setText(ss);
                    holder.buy.setText(R.string.bought);
                    holder.buy.setBackgroundColor(getContext().getResources().getColor(R.color.button_bought_color));
                } else {
                    // A recycled row may come from a bought notebook: its link look goes.
                    holder.title.setMovementMethod(null);
                    holder.title.setPaintFlags(holder.title.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG));
                    holder.title.setText(notebook.getName());
                    holder.buy.setText(R.string.buy);
                    holder.buy.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                }
            }
            return convertView;
        }

        /**
         * Cache of one row's child views, stored as the row's tag.
         */
        private class ViewHolder {
            ImageView coverImg;
            TextView title;
            TextView subTitle;
            TextView price;
            TextView buy;
        }
    }

    /**
     * Callback from a row's buy button to the fragment, which decides which purchase dialog to
     * show.
     */
    interface ShopHandler {
        void buy(Notebook notebook);
    }
}
