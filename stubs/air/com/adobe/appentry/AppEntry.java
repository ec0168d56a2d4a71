/*
 * Stand-in for the engine's entry activity, which loads the game and sets it as the window's
 * content. The engine is not rebuilt here: this sets a plain view, the game's stage, in its place.
 */
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AppEntry extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
