/*
 * Holds SoundTheme entries in the order addTheme receives them. getThemes returns the list field
 * itself, so callers see later additions and can change it.
 */
package com.dranobex.android.app.response;

import com.dranobex.android.model.SoundTheme;

import java.util.ArrayList;

public class SoundThemeResponse extends Response
{
    private ArrayList<SoundTheme> themes = new ArrayList<SoundTheme>();


    public ArrayList<SoundTheme> getThemes()
    {
        return themes;
    }
    
    public void addTheme(SoundTheme theme)
    {
    	themes.add(theme);
    }


}
