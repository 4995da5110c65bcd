package com.au.talrevio.tiqbiz.model.managers;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.CategoryJsonDao;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;

/** The Search tab's searches keep to the user's country when the country or the user asks. */
public class SearchCountryFilterTest extends AppTestBase {

    /** The names a search answers, in its order. */
    private static List<String> names(Consumer<ListResponseHandler> search) {
        List<String> names = new ArrayList<>();
        boolean[] answered = new boolean[1];
        search.accept((list, error, noConnection) -> {
            for (Object item : list) {
                names.add(item instanceof AccountJsonDao ? ((AccountJsonDao) item).getName() : ((CategoryJsonDao) item).getName());
            }
            answered[0] = true;
        });
        waitUntil("the search", () -> answered[0]);
        return names;
    }

    private static List<String> byName(String name) {
        return names(handler -> AccountManager.findAccount(context(), name, handler));
    }

    @Test
    public void searchesKeepToTheCountryWhenTheUserOrTheCountryAsks() throws Exception {
        logInDemoUser();
        waitUntil("the countries", () -> CountryLanguageManager.getAllCountries().size() == 3);
        assertEquals("[Kiwi Community Garden]", byName("garden").toString());

        // An Australian user who wants results from Australia only
        server.data().users.get(1L).put("local_content_only", true);
        logInDemoUser();
        assertEquals("[]", byName("garden").toString());
        assertEquals("[]", names(handler -> AccountManager.findAccount(context(), "3", false, handler)).toString());
        assertEquals("[Schools, Sports clubs]", names(handler -> CategoryManager.getPopularCategories(context(), false, handler)).toString());

        // A user in the United Kingdom, whose content is local only
        server.data().users.get(1L).put("local_content_only", false).put("country_id", 3);
        logInDemoUser();
        assertEquals("[]", byName("swim").toString());
    }
}
