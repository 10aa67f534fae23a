package app.lorvivex.ui;

import android.widget.ListView;

import org.junit.Test;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.tables.RepoDB;

public class ProfProbeTest extends Screens {
    static int n(RepoDB d) { java.util.List<?> l = d.ReadTableNews(); return l == null ? -1 : l.size(); }
    @Test
    public void probe() throws Exception {
        main m = Accounts.signedIn();
        android.app.Activity a = next(3000);
        System.out.println("PROBE next " + a);
        RepoDB db = new RepoDB(m);
        System.out.println("PROBE news " + n(db) + " user rmod " + (db.ReadTableUserInfo() > 0 ? db.getUserinfoModel().Rmod + " pwd " + db.getUserinfoModel().Password + " nauta " + db.getUserinfoModel().EmailNauta : "none"));
        ListView lv = m.findViewById(R.id.listNews);
        System.out.println("PROBE list " + (lv == null ? "null" : lv.getCount()));
        open(splash.class); m = next(main.class); click(m, R.id.btn_refresh);
        waitUntil("news", () -> n(db) > 0);
        System.out.println("PROBE news2 " + n(db) + " list " + ((ListView) ((main) m).findViewById(R.id.listNews)).getCount());
    }
}
