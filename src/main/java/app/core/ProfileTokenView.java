/*
 * Token entry field that shows each chosen Contact as a small inflated view carrying the contact's
 * display name. Whenever a tokenizer or prefix is set, it is passed to the superclass and also
 * kept in a public field, so other code can read back what was given.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ProfileTokenView extends TokenCompleteTextView {
    public Tokenizer tokenizer;
    /**
     * Empty until setPrefix is called.
     */
    public CharSequence prefix = "";

    public ProfileTokenView(Context context) {
        super(context);
    }

    public ProfileTokenView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ProfileTokenView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected final View getViewForObject(Object obj) {
        // Tokens must be Contact objects; anything else fails this cast.
        Contact contact = (Contact) obj;
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.profile_token, (ViewGroup) getParent(), false);
        ((TextView) inflate.findViewById(R.id.name)).setText(contact.getDisplayName());
        return inflate;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // No object is built from free text.
        return null;
    }

    @Override
    public String currentCompletionText() {
        return super.currentCompletionText();
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        tokenizer = t;
    }

    @Override
    public void setPrefix(CharSequence p) {
        super.setPrefix(p);
        prefix = p;
    }
}
