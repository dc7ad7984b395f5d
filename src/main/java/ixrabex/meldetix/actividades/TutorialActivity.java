package ixrabex.meldetix.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ixrabex.meldetix.R;

/**
 * Five pages, 0 to 4.
 */
public class TutorialActivity extends Activity {

    private int page;

    private TextView titleView;

    private TextView textView;

    private ImageView imageView;

    private ImageButton previousButton;

    private ImageButton nextButton;

    private String[] titles;
    private String[] texts;
    private int[] images;
    private boolean completed;

    private FirebaseAnalytics analytics;

    /**
     * Clamps page to 0..4 and disables the button that would leave that range. Middle pages
     * re-enable both, so stepping back from 4 restores next.
     */
    private void showPage()
    {
        if (page <= 0) {
            page = 0;
            previousButton.setEnabled(false);
        } else if (page >= 4) {
            page = 4;
            nextButton.setEnabled(false);
            // The event is logged only the first time this instance reaches the last page.
            if (!completed) {
                completed = true;
                Bundle params = new Bundle();
                analytics.logEvent("tutorial_complete", params);
            }
        } else {
            enableNavigation();
        }

        titleView.setText(titles[page]);
        textView.setText(texts[page]);
        imageView.setImageResource(images[page]);
    }

    private void enableNavigation() {
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onPreviousClick(View v) {
        page--;
        showPage();
    }

    private void onNextClick(View v) {
        page++;
        showPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        this.analytics = FirebaseAnalytics.getInstance(this);

        this.imageView = findViewById(R.id.tutorial_view);

        this.titleView = findViewById(R.id.titulo_tutorial);
        this.textView = findViewById(R.id.texto_tutorial);

        this.titles = new String[5];
        this.titles[0] = this.getResources().getString(R.string.titulo_tutorial_0);
        this.titles[1] = this.getResources().getString(R.string.titulo_tutorial_1);
        this.titles[2] = this.getResources().getString(R.string.titulo_tutorial_2);
        this.titles[3] = this.getResources().getString(R.string.titulo_tutorial_3);
        this.titles[4] = this.getResources().getString(R.string.titulo_tutorial_4);

        this.texts = new String[5];
        this.texts[0] = this.getResources().getString(R.string.texto_tutorial_0);
        this.texts[1] = this.getResources().getString(R.string.texto_tutorial_1);
        this.texts[4] = this.getResources().getString(R.string.texto_tutorial_4);

        this.images = new int[5];
        this.images[2] = R.drawable.tutorial1;
        this.images[3] = R.drawable.tutorial2;

        ImageButton exitButton = findViewById(R.id.boton_casa);
        exitButton.setOnClickListener(v -> onCloseClick(v));

        this.previousButton = findViewById(R.id.boton_izquierda);
        this.previousButton.setOnClickListener(v -> onPreviousClick(v));

        this.nextButton = findViewById(R.id.boton_derecha);
        this.nextButton.setOnClickListener(v -> onNextClick(v));

        // previousButton starts disabled. nextButton keeps its default enabled state.
        this.page = 0;
        this.showPage();
    }
}
