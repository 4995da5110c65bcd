/*
 * Loads category lists from the API, either ordered by popularity or with no ordering parameter,
 * and optionally limited to the user's country. Both public methods follow the same path: they
 * build query parameters, add the country filter when the stored user settings call for it, and
 * request the categories endpoint. The data array is then wrapped, each category's cached logo is
 * optionally cleared, and the list goes to the handler.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;

import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.json.CategoryJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryManager {

    private static final String TAG = CategoryManager.class.getName();

    /**
     * clear_all_category_caches makes each returned category drop its cached logo image before the
     * list is delivered.
     */
    public static void getPopularCategories(final Context context, final boolean clear_all_category_caches, final ListResponseHandler<CategoryJsonDao> category_list_response_handler) {
        Map<String, String> params = new HashMap<>();
        params.put("orderBy", "popularity");

        addCountryFilterIfRequired(context, params);

        ConnectionManager.getInstance().getEndPointJson(context, "categories", params, new StandardConnectionResponseHandler(category_list_response_handler) {
            @Override
            public void success(JSONObject response) {
                try {
                    List<CategoryJsonDao> categories = CategoryJsonDao.createWrappedArray(response.getJSONArray("data"));
                    if (clear_all_category_caches) {
                        for (CategoryJsonDao category: categories) {
                            category.clearLogoImageCache(context);
                        }
                    }

                    category_list_response_handler.handleResponse(categories, "", false);
                } catch (JSONException e) {
                    // A malformed response yields a null list, not an empty one, so handlers must
                    // check for null.
                    category_list_response_handler.handleResponse(null, "Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Same request as getPopularCategories but without orderBy, so the order is whatever the
     * server returns by default.
     */
    public static void getAllCategories(final Context context, final boolean clear_category_caches, final ListResponseHandler<CategoryJsonDao> category_list_response_handler) {
        Map<String, String> params = new HashMap<>();

        addCountryFilterIfRequired(context, params);

        ConnectionManager.getInstance().getEndPointJson(context, "categories", params, new StandardConnectionResponseHandler(category_list_response_handler) {
            @Override
            public void success(JSONObject response) {
                try {
                    List<CategoryJsonDao> categories = CategoryJsonDao.createWrappedArray((response.getJSONArray("data")));

                    if (clear_category_caches) {
                        for (CategoryJsonDao category: categories) {
                            category.clearLogoImageCache(context);
                        }
                    }

                    category_list_response_handler.handleResponse(categories, "", false);
                } catch (JSONException e) {
                    category_list_response_handler.handleResponse(null, "Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Adds country_id only when the user has a country and either that country is marked
     * local-content-only or the user chose results from their own country. For example, country id
     * 3 with local content only adds country_id=3. With no country, params is left unchanged.
     */
    private static void addCountryFilterIfRequired(Context context, Map<String, String> params) {
        UserInfo user_info = UserManager.getUserInfo(context);
        Country country = user_info.getCountry();

        if (country == null) {
            return;
        }

        boolean filter_country = country.getLocalContentOnly() || user_info.onlyResultsFromMyCountry();

        if (filter_country) {
            params.put("country_id", country.getId() + "");
        }
    }
}
