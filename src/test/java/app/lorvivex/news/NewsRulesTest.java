/*
 * Checks RepoDB and CreateJson directly, with no screen opened, on top of the fresh install that
 * Screens' setup makes before each test. Rows are written through the same calls the app uses:
 * UpdateTableNews, UpdateTableNewsFav and UpdateTablePublicityStad. The tests then read them back,
 * or have CreateJson turn them into the statistics sent with eGetNews.
 */
package app.lorvivex.news;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.lorvivex.Screens;
import app.lorvivex.model.NewsFavLikedModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.PubStadModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.CreateJson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under jobs 10-14: stored news and marks (RepoDB) and the statistics sent with eGetNews (CreateJson). */
public class NewsRulesTest extends Screens {

    private final RepoDB repo = new RepoDB(RuntimeEnvironment.getApplication());

    /**
     * Stores one mark of the given type for the news on that day. The tests below show how
     * repeated marks fold into one row.
     */
    private void mark(int news, String date, String type) {
        repo.UpdateTableNewsFav(new NewsFavLikedModel(news, date, type));
    }

    @Test
    public void storedNewsComeBackNewestFirstWithoutDeletedOnes() {
        for (int id = 1; id <= 3; id++) {
            NewsModel n = new NewsModel();
            n.NewsId = id;
            n.Header = "h" + id;
            n.Date = "2024-03-0" + id + " 10:00:00";
            n.TimeStamp = id;
            n.Subcategory_Id = 6;
            n.Agency_Id = 2;
            n.Medias = new String[]{"a.png", "b.png"};
            // Only news 2 carries the deleted flag "Y"; the others keep null, so ReadTableNews is
            // expected to leave out news 2 alone.
            n.IsDelete = id == 2 ? "Y" : null;
            repo.UpdateTableNews(n);
        }
        java.util.List<NewsModel> home = repo.ReadTableNews();
        // Three stored news minus the deleted one gives 2.
        assertEquals(2, home.size());
        NewsModel first = home.get(0);
        // News 3 has the latest date and the largest TimeStamp, so it is expected to come first.
        assertEquals(3, first.NewsId);
        assertEquals("h3", first.Header);
        assertEquals(6, first.Subcategory_Id);
        assertEquals(2, first.Agency_Id);
        // The Medias array is expected to come back whole and in order.
        assertEquals("b.png", first.Medias[1]);
        // ReadRecordNews still finds a news that ReadTableNews hides as deleted.
        assertEquals("h2", repo.ReadRecordNews(2).Header);
    }

    @Test
    public void marksKeepOneRowPerNewsAndCountViewsPerDay() {
        mark(1, "2024-03-01", "V");
        mark(1, "2024-03-01", "V");
        mark(1, "2024-03-02", "V");
        mark(1, "2024-03-01", "F");
        mark(1, "2024-03-02", "F");
        // Views are counted per day. The two "V" marks on day 1 share a row with Count 2, and day
        // 2 gets its own row with Count 1.
        assertEquals(2, repo.ReadTableNewsFav(1, "V", "2024-03-01").Count);
        assertEquals(1, repo.ReadTableNewsFav(1, "V", "2024-03-02").Count);
        // The favourite was marked on two days but keeps a single row, so the count for "F" is 1.
        assertEquals(1, repo.ReadCountNewsFav("F"));
        // A null day reads the news' row whatever its day. That row holds the day of the later "F"
        // mark.
        assertEquals("2024-03-02", repo.ReadTableNewsFav(1, "F", null).Date);
        repo.DeleteNewsFav(1, "F");
        // DeleteNewsFav removes only the given type; the view counts checked next survive it.
        assertNull(repo.ReadTableNewsFav(1, "F", null));
        assertEquals(2, repo.ReadTableNewsFav(1, "V", "2024-03-01").Count);
    }

    @Test
    public void aNewRepoReadsAgenciesAndDatesAsItsFirstCall() {
        // Each assertion builds a new RepoDB, so every read is that repo's first call. Agency 1 is
        // expected by name, with no picture stored for it.
        assertEquals("Agencia Norte", new RepoDB(RuntimeEnvironment.getApplication()).ReadRecordAgency(1).Name);
        assertNull(new RepoDB(RuntimeEnvironment.getApplication()).ReadRecordAgencyPic(1));
        // No news is stored in this test, so the day read for news 1 is expected to be empty.
        assertEquals("", new RepoDB(RuntimeEnvironment.getApplication()).ReadRecordDateNews(1));
    }

    @Test
    public void statisticsListEachDayWithItsOwnNews() throws Exception {
        mark(1, "2024-03-01", "F");
        mark(2, "2024-03-02", "F");
        mark(1, "2024-03-01", "L");
        mark(2, "2024-03-02", "L");
        mark(1, "2024-03-01", "C");
        mark(2, "2024-03-02", "C");
        mark(1, "2024-03-01", "V");                 // viewed twice on one day, once on another
        mark(1, "2024-03-01", "V");
        mark(2, "2024-03-02", "V");
        // Each of P, V and C is stored once for publicity 1 on day 1 and once for publicity 2 on
        // day 2.
        for (String type : new String[]{"P", "V", "C"}) {
            repo.UpdateTablePublicityStad(new PubStadModel(1, "2024-03-01", type));
            repo.UpdateTablePublicityStad(new PubStadModel(2, "2024-03-02", type));
        }
        repo.UpdateTablePublicityStad(new PubStadModel(1, "2024-03-01", "V")); // seen twice that day, as news 1
        CreateJson json = new CreateJson(RuntimeEnvironment.getApplication(), repo);
        // The expected text is written in relaxed JSON and passed through JSONObject, so that its
        // quoting matches CreateJson's output. Favourites and likes list the news ids per day,
        // while views and checks list [count, id] pairs. For example, news 1 was viewed twice on
        // day 1, which gives [2,1].
        assertEquals(new JSONObject("{fvnws:[{dat:'2024-03-01',nws:[1]},{dat:'2024-03-02',nws:[2]}],"
                        + "lknws:[{dat:'2024-03-01',nws:[1]},{dat:'2024-03-02',nws:[2]}],vwnws:[{dat:'2024-03-01',nws:[[2,1]]},{dat:'2024-03-02',nws:[[1,2]]}],cknws:[{dat:'2024-03-01',nws:[[1,1]]},{dat:'2024-03-02',nws:[[1,2]]}]}").toString(),
                json.CreateJsonGetNews().toString());
        // Publicity 1 was seen twice on day 1, giving [2,1] under vwpub; prpub and ctpub list the
        // plain ids per day.
        assertEquals(new JSONObject("{prpub:[{dat:'2024-03-01',pub:[1]},{dat:'2024-03-02',pub:[2]}],"
                        + "vwpub:[{dat:'2024-03-01',pub:[[2,1]]},{dat:'2024-03-02',pub:[[1,2]]}],ctpub:[{dat:'2024-03-01',pub:[1]},{dat:'2024-03-02',pub:[2]}]}").toString(),
                json.CreateJsonGetNewsPub().toString());
    }
}
