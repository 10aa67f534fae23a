package app.lorvivex.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.model.AgencyModel;
import app.lorvivex.model.AgencyPicModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.ProcessMessage;

import java.util.List;

/**
 * The search flag picks a shorter row layout. Only the normal layout's subcategory, agency and
 * date views are looked up, and only the search layout's divider.
 */
public class NewsAdapter extends ArrayAdapter<NewsModel> {

    private List<NewsModel> mNewsModel;
    private Context mContext;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoBlack, mRobotoMedium;
    private String meses[] = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
                                "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre" };
    private RepoDB mRepoDB;
    private boolean bSearch = false;

    public NewsAdapter(Context context, List<NewsModel> mNewsModel, boolean mySearch, RepoDB repoDB) {
        super(context, -1, mNewsModel);

        // Guarda variables de trabajo
        mContext = context;
        mRepoDB = repoDB;
        this.mNewsModel = mNewsModel;

        // Carga fuentes roboto
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Black.ttf");
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Medium.ttf");

        bSearch = mySearch;
    }

    public void setList(List<NewsModel> list){
        mNewsModel = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Crea un inflador
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Infla la vista
        View newsView;
        if (bSearch) {
            newsView = inflater.inflate(R.layout.fragment_news_search, parent, false); //El ultimo parametro hace referencia si es hijo o no de la vista padre
        } else {
            newsView = inflater.inflate(R.layout.fragment_news, parent, false); //El ultimo parametro hace referencia si es hijo o no de la vista padre
        }

        // Obtiene la noticia correspondiente a la posición
        NewsModel newsModel = mNewsModel.get(position);

        // Carga fondo y muestra color de fondo de news
        LinearLayout linearLayout = newsView.findViewById(R.id.linearNews);

        // Fondo de drawable
        if (getDrawable()!=null) {
            // Falls back to a flat grey only when the background drawable cannot be loaded.
            linearLayout.setBackground(getDrawable());
        }else {
            linearLayout.setBackgroundColor(Color.parseColor("#E5E5E5"));
        }

        // Guarda id noticia como tag
        newsView.setTag(newsModel.NewsId);

        // Establece las vistas
        TextView textHeader = newsView.findViewById(R.id.textHeader);
        TextView textBrief = newsView.findViewById(R.id.textBrief);

        if (!bSearch) {
            TextView text_subcatego = newsView.findViewById(R.id.text_subcatego);
            TextView text_agencia = newsView.findViewById(R.id.text_agencia);
            TextView text_fecha = newsView.findViewById(R.id.text_fecha);

            // Fuente de cada texto
            text_subcatego.setTypeface(mRobotoBlack);
            text_agencia.setTypeface(mRobotoBold);
            text_fecha.setTypeface(mRobotoBold);

            // Establece valor en texto
            text_subcatego.setText(DataGlobal.getSubCategoryName(newsModel.Subcategory_Id));
            text_agencia.setText(DataGlobal.getAgencyName(newsModel.Agency_Id));
            // Formatea la fecha
            int month = Integer.valueOf(newsModel.Date.substring(5, 7), 10);
            text_fecha.setText(newsModel.Date.substring(8, 10) + " "
                    + meses[month - 1].substring(0, 3));
        } else {
            AppCompatImageView imageDivider = newsView.findViewById(R.id.imageDivider);
            // The last row of a search list gets no divider below it.
            if (position == mNewsModel.size() - 1) {
                imageDivider.setVisibility(View.GONE);
            }
        }

        // Fuente de cada texto
        textHeader.setTypeface(mRobotoMedium);
        textBrief.setTypeface(mRobotoRegular);

        // Establece valor en texto
        textHeader.setText(newsModel.Header);
        textBrief.setText(newsModel.Brief);

        // Ahora carga la imagen, buscando primero si hay imagen de la noticia. De lo contrario busca una por la agencia
        ImageView imgIconNews = newsView.findViewById(R.id.imgIconNews);
        // Images are tried in this order: the news item's own picture, then the agency logo as a
        // drawable resource, then the agency's stored picture. If none is found, the view keeps
        // whatever the layout gives it.
        byte[] pic = newsModel.Pic1;

        // Verifica primero si tiene imagen en la misma noticia
        if (pic!=null && pic.length > 0 ) {
            Bitmap bMap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            // The bitmap is cropped to the image view's layout width in pixels.
            imgIconNews.setImageBitmap( ProcessMessage.getCropBitmap(bMap,imgIconNews.getLayoutParams().width, false) );
        }
        else {
            // Buscar imagen por agencia o logo
            AgencyModel agency = mRepoDB.ReadRecordAgency(newsModel.Agency_Id);
            // Pone imagen de vector de agencia
            String myicon = agency.Logo.substring(0, 3);
            // Logo must be at least three characters long for the substring above. A logo starting
            // with "ic_" is resolved by name among the app's drawables.
            if (myicon.equals("ic_")) {
                int resId = mContext.getResources().getIdentifier(agency.Logo, "drawable", mContext.getPackageName());
                imgIconNews.setImageDrawable(AppCompatResources.getDrawable(mContext, resId));
            }
            else {
                AgencyPicModel model = mRepoDB.ReadRecordAgencyPic(agency.Id);
                if (model!=null && model.Pic!=null && model.Pic.length > 0 ) {
                    Bitmap bMap = BitmapFactory.decodeByteArray(model.Pic, 0, model.Pic.length);
                    imgIconNews.setImageBitmap(ProcessMessage.getCropBitmap(bMap,imgIconNews.getLayoutParams().width, false));
                }
            }
        }

        return newsView;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable getDrawable() {
        // Carga drawable desde R.drawable
        return AppCompatResources.getDrawable(mContext, R.drawable.news_background_fav);
    }

    @Override
    public int getCount(){
        return mNewsModel.size();
    }

    @Override
    public long getItemId(int i){
        return 0;
    }

    @Override
    public NewsModel getItem(int position) {
        return mNewsModel.get(position);
    }

    /**
     * Appends to the same list that getCount and getView read. Nothing is notified here, so the
     * caller must call notifyDataSetChanged to show the new rows.
     */
    public void addAll(List<NewsModel> listNews) {
        mNewsModel.addAll(listNews);
    }

}
