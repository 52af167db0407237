/*
 * Hosts the game view full screen with the system bars hidden, and overlays a single-line chat
 * field that the game positions over its own panel. Saved data must be migrated first: if that
 * fails, a dialog only offers to retry by recreating the activity or to close, and none of the
 * views or the updater are built. The chat field limits text to 50 code points and turns control
 * characters into spaces. Sending hands the text to the game. Lifecycle and back events are
 * forwarded to the game and the updater, each guarded against null for the unbuilt case.
 */
package com.sybevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    GameView game;
    EditText chatInput;
    AppUpdater updater;
    @Override public void onCreate(Bundle state){super.onCreate(state);
        // The early return leaves game, chatInput and updater null, which the lifecycle methods
        // below check for.
        if(!SaveMigration.importOnce(this)){new AlertDialog.Builder(this).setTitle("Перенос сохранений").setMessage("Чтобы сохранить гараж и монеты, сначала установи и открой промежуточную версию старой игры 0.5.23. Затем вернись сюда и нажми «Повторить».").setPositiveButton("Повторить",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){recreate();}}).setNegativeButton("Закрыть",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){finish();}}).setCancelable(false).show();return;}
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        game=new GameView(this);
        FrameLayout root=new FrameLayout(this);root.addView(game);
        chatInput=new EditText(this);chatInput.setSingleLine(true);chatInput.setInputType(InputType.TYPE_CLASS_TEXT);
        chatInput.setHint("Сообщение · до 50 символов");chatInput.setTextColor(0xFFFFF1D2);chatInput.setHintTextColor(0xFFA6BAC5);
        chatInput.setBackgroundColor(0xFF172E40);
        chatInput.setImeOptions(EditorInfo.IME_ACTION_SEND|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Room is 50 minus the code points kept before and after the replaced range. With 48
        // already typed and "abcd" inserted, only "ab" is kept. Returning null accepts the input
        // unchanged, and anything else replaces it.
        chatInput.setFilters(new InputFilter[]{new InputFilter(){public CharSequence filter(CharSequence source,int start,int end,Spanned dest,int dstart,int dend){String inserted=cleanChatText(source.subSequence(start,end).toString());String current=dest.toString();int remaining=50-current.codePointCount(0,dstart)-current.codePointCount(dend,current.length());if(inserted.codePointCount(0,inserted.length())>Math.max(0,remaining))inserted=inserted.substring(0,inserted.offsetByCodePoints(0,Math.max(0,remaining)));return inserted.contentEquals(source.subSequence(start,end))?null:inserted;}}});
        chatInput.setVisibility(View.GONE);
        // The field starts as a hidden 1×1 view. positionChatInput later gives it its real size
        // and place.
        root.addView(chatInput,new FrameLayout.LayoutParams(1,1));
        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){public boolean onEditorAction(TextView v,int action,KeyEvent e){if(action==EditorInfo.IME_ACTION_SEND){sendChat();return true;}return false;}});
        setContentView(root);
        updater=new AppUpdater(this);
    }
    /**
     * Design-space rect 304×36 at (506, 330), scaled by s and offset by ox, oy. With s = 2 and no
     * offset, that is 608×72 at (1012, 660). Layout, text size and padding are reapplied only when
     * the rect changes, so repeated calls with the same values leave the view alone.
     */
    void positionChatInput(boolean visible,float s,float ox,float oy){if(!visible){if(chatInput.getVisibility()!=View.GONE){chatInput.setVisibility(View.GONE);chatInput.clearFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(chatInput.getWindowToken(),0);}return;}FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)chatInput.getLayoutParams();int width=Math.round(304*s),height=Math.round(36*s),left=Math.round(ox+506*s),top=Math.round(oy+330*s);if(p.width!=width||p.height!=height||p.leftMargin!=left||p.topMargin!=top){p.width=width;p.height=height;p.leftMargin=left;p.topMargin=top;chatInput.setLayoutParams(p);chatInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,18*s);chatInput.setPadding(Math.round(7*s),0,Math.round(7*s),0);}if(chatInput.getVisibility()!=View.VISIBLE)chatInput.setVisibility(View.VISIBLE);}
    /**
     * The text is cleared and the keyboard hidden only when the game accepts the message. A
     * rejected message stays in the field.
     */
    void sendChat(){if(game.sendChat(chatInput.getText().toString())){chatInput.setText("");chatInput.clearFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(chatInput.getWindowToken(),0);}}
    /**
     * A paired surrogate reads as one supplementary code point and is kept. A lone surrogate or a
     * control character becomes a space. The index moves past every char of each code point.
     */
    static String cleanChatText(String input){StringBuilder out=new StringBuilder();for(int i=0;i<input.length();i++){int c=input.codePointAt(i);if(Character.isISOControl(c)||(c>=0xD800&&c<=0xDFFF))c=' ';out.appendCodePoint(c);i+=Character.charCount(c)-1;}return out.toString();}
    @Override public void onPause(){if(updater!=null)updater.pause();super.onPause();if(game!=null)game.suspend();}
    @Override public void onResume(){super.onResume();if(game!=null)game.resume();if(updater!=null)updater.resume();}
    @Override public void onDestroy(){if(updater!=null)updater.destroy();if(game!=null)game.destroy();super.onDestroy();}
    /**
     * If migration failed there is no game, so back simply closes the activity.
     */
    @Override public void onBackPressed(){if(game!=null)game.back();else finish();}
}
