package app.core;

import android.view.View;
import android.widget.TextView;

/**
 * A tap on a message side switches its lyngo words between the short form and the translation.
 */
public final class MessagePartClickListener implements View.OnClickListener {
    private final Card card;
    private final Card.Side side;
    private boolean expanded;

    public MessagePartClickListener(Card card, Card.Side side) {
        this.card = card;
        this.side = side;
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        ((TextView) view).setText(TextFormatter.toText(
                TextFormatter.format(card.getMessage(side) + " ", card.getTranslations(side), expanded)));
    }
}
