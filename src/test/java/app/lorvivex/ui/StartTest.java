package app.lorvivex.ui;

import org.junit.Test;

import app.lorvivex.Screens;

/** Job 1: splash routes the launch. */
public class StartTest extends Screens {

    @Test
    public void firstRunOpensTheIntro() throws Exception {
        open(splash.class);
        next(wizard.class);
    }
}
