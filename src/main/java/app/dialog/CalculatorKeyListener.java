/*
 * Edits a formula shown in a text view one key at a time, and applies or cancels the edit for a
 * cell. Each key reads the current text once and checks a rule for what may follow the last
 * character. It then either rebuilds the text with setText or appends one character. The checks
 * use helper methods on the board activity for trailing operators and cell references. The
 * operators are + - x /, with the letter x for multiplication, matching the character sets tested
 * by the parenthesis keys.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class CalculatorKeyListener implements View.OnClickListener
{
    public final TextView display;
    public final Util.LayoutCell cell;
    public final BoardActivity activity;

    public CalculatorKeyListener(final BoardActivity activity, final TextView display, final Util.LayoutCell cell)
    {
        this.activity = activity;
        this.display = display;
        this.cell = cell;
    }

    @Override
    public void onClick(final View v)
    {
        // oldText is read once before the switch, so every case works from the text as it was
        // before this press.
        final String oldText = display.getText().toString();
        String newText = oldText;

        // The clicked view's id picks the key, and each case handles one key only.
        switch (v.getId())
        {
            // A digit may not follow a closing parenthesis; a trailing cell reference is removed
            // before the digit is added.
            case R.id.num_0:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "0";
                display.setText(newText);
                break;
            }
            case R.id.num_1:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "1";
                display.setText(newText);
                break;
            }
            case R.id.num_2:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "2";
                display.setText(newText);
                break;
            }
            case R.id.num_3:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "3";
                display.setText(newText);
                break;
            }
            case R.id.num_4:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "4";
                display.setText(newText);
                break;
            }
            case R.id.num_5:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "5";
                display.setText(newText);
                break;
            }
            case R.id.num_6:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "6";
                display.setText(newText);
                break;
            }
            case R.id.num_7:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "7";
                display.setText(newText);
                break;
            }
            case R.id.num_8:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "8";
                display.setText(newText);
                break;
            }
            case R.id.num_9:
            {
                if (activity.endsWithAnyOf(oldText, ")"))
                    return;
                newText = activity.stripTrailingCellReference(oldText);
                newText += "9";
                display.setText(newText);
                break;
            }
            case R.id.dot:
            {
                // 조건: 마지막 기호가 숫자이고, 그 숫자 앞에 소수점이나 대문자 알파벳이 붙어 있지 않아야 소수점을 붙일 수 있다.
                boolean canAppendDot;
                // An empty text cannot take a dot, since a dot must follow a digit.
                if (!oldText.isEmpty())
                {
                    canAppendDot = true;
                    final char[] chars = oldText.toCharArray();
                    // 마지막 글자가 숫자이면,
                    final int lastIndex = chars.length - 1;
                    if (chars[lastIndex] >= '0' && chars[lastIndex] <= '9')
                    {
                        // For "12" the backward scan sees only digits and runs past index 0, so
                        // the dot is allowed and the text becomes "12.". For "1.5" the scan meets
                        // '.' and for "A1" it meets 'A', so both are refused. For "3+4" it stops
                        // at '+' and allows the dot.
                        for (int i = lastIndex - 1; i > -1; --i)
                        {
                            if (chars[i] >= '0' && chars[i] <= '9')
                                continue;
                            else if (chars[i] == '.' || (chars[i] >= 'A' && chars[i] <= 'Z'))
                            {
                                canAppendDot = false;
                            }
                            break;
                        }
                    }
                    else
                        canAppendDot = false;
                }
                else
                    canAppendDot = false;

                // append keeps the existing text and adds one character, unlike the digit and
                // operator keys, which rebuild the whole string with setText.
                if (canAppendDot)
                    display.append(".");
                break;
            }
            case R.id.plus:
            {
                // Whatever stripTrailingOperator removes from the end is replaced by the new
                // operator, so pressing operator keys in a row leaves the newest one in place.
                newText = activity.stripTrailingOperator(oldText);
                newText += "+";
                display.setText(newText);
                break;
            }
            case R.id.minus:
            {
                newText = activity.stripTrailingOperator(oldText);
                newText += "-";
                display.setText(newText);
                break;
            }
            case R.id.multiply:
            {
                newText = activity.stripTrailingOperator(oldText);
                newText += "x";
                display.setText(newText);
                break;
            }
            case R.id.div:
            {
                newText = activity.stripTrailingOperator(oldText);
                newText += "/";
                display.setText(newText);
                break;
            }
            case R.id.open_paren:
            {
                // 여는 괄호는 입력이 비어있거나 바로 앞이 연산기호 또는 여는 괄호인 경우 붙일 수 있다.
                if (oldText.isEmpty() || activity.endsWithAnyOf(oldText, "+-x/("))
                    display.append("(");
                break;
            }
            case R.id.close_paren:
            {
                // 닫는 괄호는 입력이 비어있지 않고 아직 닫힌 괄호의 개수가 열린 괄호의 개수보다 적고 바로 앞이 연산기호가 아니어야 한다.
                boolean canAppendClosedParen;
                if (!oldText.isEmpty())
                {
                    // Counts unmatched opening parentheses. For "((1)" the count is 2 - 1 = 1, so
                    // one more ')' is allowed; for "(1)" it is 0 and the key does nothing.
                    int openParenCount = 0;
                    for (final char c : oldText.toCharArray())
                        if (c == '(')
                            openParenCount++;
                        else if (c == ')')
                            openParenCount--;
                    canAppendClosedParen = openParenCount > 0;
                }
                else
                    canAppendClosedParen = false;

                // The close is also refused right after an operator or '(', so forms like "()" or
                // "3+)" cannot be built.
                if (canAppendClosedParen && !activity.endsWithAnyOf(oldText, "+-x/("))
                    display.append(")");
                break;
            }
            case R.id.help:
            {
                // 수식 도움말 페이지를 연다.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The help address joins two string resources and is opened by whichever app
                // handles ACTION_VIEW for it.
                intent.setData(Uri.parse(activity.getString(R.string.base_uri) + activity.getString(R.string.help_formula)));
                activity.startActivity(intent);
                break;
            }
            case R.id.del:
            {
                // 뒤에서부터 한 문자씩 지운다.
                if (!oldText.isEmpty())
                {
                    // A trailing cell reference is removed as a whole instead of one character at
                    // a time.
                    if (activity.endsWithCellReference(oldText))
                        newText = activity.stripTrailingCellReference(newText);
                    else
                        newText = oldText.substring(0, oldText.length() - 1);
                    // The shortened text replaces the old one in full; on an empty text del does
                    // nothing.
                    display.setText(newText);
                }
                break;
            }
            case R.id.clear:
            {
                // Clear empties the formula at once, while del removes one character or one
                // trailing reference.
                display.setText("");
                break;
            }
            case R.id.apply:
            {
                // Apply passes the edited cell; cancel passes null.
                activity.onCellChanged(cell, true, true);
                break;
            }
            case R.id.cancel:
            {
                activity.onCellChanged(null, true, true);
                break;
            }
        }
    }
}
