/*
 * Right-aligned numeric text field with optional decimal places and sign, plus the required-field
 * check. Input is filtered twice: keyTyped drops keys that cannot form a number, and
 * NumPlainDocument drops insertions the shared DecimalFormat cannot fully parse. That same format
 * converts between text and Number in getValorNumerico and setValorNumerico. Because it is the
 * formatter's own format, setDecimal changes parsing, display and validation together.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;

/**
 * Heranca de um JTextField para padronizar os campos numericos, alinhando-os automaticamente a direita de cada
 * JTextField.
 */
public class NumericField extends JFormattedTextField implements KeyListener, Validavel
{

    private static final long serialVersionUID = -3659830934553647213L;

    /**
     * True once setDecimal is given more than zero digits; only then is a comma accepted.
     */
    private boolean decimal;// se true entao aceita decimal( terá no mínimo
                            // uma casa decimal)
    private boolean permiteNegativo = true;

    private Boolean obrigatorio = false;

    private String erroObrigatoriedade = "Preenchimento obrigatório.";

    private Color defaultBackgroundcolor;

    private String msgErro;

    private JLabel label;

    /**
     * Length limit checked in keyTyped; package visible, default 12.
     */
    int maxlength = 12;

    private NumberFormatter nformatter;

    /**
     * Assigned in createDefaultModel, which the superclass constructor calls. The field must keep
     * no initializer, or that value would be overwritten with null once super returns.
     */
    private NumPlainDocument numDocument;

    public int getMaxlength()
    {
        return maxlength;
    }

    public void setMaxlength(int maxlength)
    {
        this.maxlength = maxlength;
    }

    public NumericField()
    {
        super(new FormatoNumerico());
        nformatter = (NumberFormatter)super.getFormatter();
        // The document validates with the formatter's own format, so later changes to it apply to
        // both.
        numDocument.formato = (DecimalFormat) nformatter.getFormat();
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        // Defaults to whole numbers shown without grouping separators; setDecimal raises the
        // fraction digits.
        numDocument.formato.setMaximumFractionDigits(0);
        numDocument.formato.setMinimumFractionDigits(0);
        numDocument.formato.setGroupingUsed(false);

        addKeyListener(this);
        defaultBackgroundcolor = getBackground();
    }

    @Override
    protected Document createDefaultModel()
    {
        numDocument = new NumPlainDocument();
        return numDocument;
    }

    // seta o numero de casas decimais
    public void setDecimal(int numDigitos)
    {
        // Minimum and maximum are set equal. For example, setDecimal(2) shows 3.5 as "3,50" where
        // the locale uses a comma and enables the comma key, while 0 returns to whole numbers.
        numDocument.formato.setMaximumFractionDigits(numDigitos);
        numDocument.formato.setMinimumFractionDigits(numDigitos);
        decimal = numDigitos > 0;
    }

    // OBTEM O NUMERO DE CASAS DECIMAIS
    public int getDecimal()
    {
        return numDocument.formato.getMaximumFractionDigits();
    }

    public void setPermiteNegativo(boolean permiteNegativo)
    {
        this.permiteNegativo = permiteNegativo;
    }

    public boolean isPermiteNegativo()
    {
        return permiteNegativo;
    }

    public boolean getPermiteNegativo()
    {
        return permiteNegativo;
    }

    public void keyPressed(KeyEvent event)
    {
        if (event.isControlDown() && event.getKeyCode() == KeyEvent.VK_V)
            event.consume();
    }

    public void keyReleased(KeyEvent event)
    {
    }

    /**
     * The text is first cut to maxlength, then '.' becomes ',', then the sign and separator rules
     * apply, and any other non-digit key is consumed. This only narrows typing; the document still
     * rejects anything the format cannot parse.
     */
    public void keyTyped(KeyEvent event)
    {

        final JTextField txtField = (JTextField) event.getSource();

        // Only text that already exceeds maxlength is cut, because the key being typed is not yet
        // in the text.
        if (txtField.getText().trim().length() > maxlength)
            txtField.setText(txtField.getText().substring(0, maxlength));

        // transforma ponto em virgula
        if (event.getKeyChar() == '.')
            event.setKeyChar(',');

        // aceita o - (negativo)
        if (event.getKeyChar() == '-')
        {
            // verifica se nao permite numeros negativos
            if (!permiteNegativo)
            {
                // A minus is refused when negatives are off or the text already has one; an
                // allowed minus passes the final digit check.
                event.consume();
                return;
            }
            // verifica se já existe um - no texto
            else if (txtField.getText().contains("-"))
            {
                event.consume();
                return;
            }
        }

        // aceita a , (decimal)
        if (event.getKeyChar() == ',')
        {
            // verifica se nao permite numeros decimais
            if (!decimal)
            {
                // A comma is refused when no decimals are set, when one is already present, or as
                // the first character.
                event.consume();
                return;
            }
            // verifica se já existe uma virgula no texto
            else if (txtField.getText().contains(","))
            {
                event.consume();
                return;
            }
            // nao aceita a virgula no comeco do texto
            else if (txtField.getText().length() == 0)
            {
                event.consume();
                return;
            }
        }

        // aceitar somente 0-9 (números)
        else if (!(event.getKeyChar() >= '0' && event.getKeyChar() <= '9') && event.getKeyChar() != ',' && event.getKeyChar() != '-')
            event.consume();
    }

    /**
     * Retorna o VALOR NUMERICO de acordo com a formatacao informada no construtor do formatter.
     */
    public Number getValorNumerico()
    {
        // Parses the text with the shared format; text that yields no number, such as an empty
        // field, gives 0.0 instead of an error.
        try
        {
            return numDocument.formato.parse(getText());
            
        } catch (ParseException e)
        {
            return new Double(0);
        }
    }

    /**
     * Seta o valor numerico ao JTextField de acordo com a formatacao informada no construtor do formatter.
     */
    public void setValorNumerico(Number valor)
    {
        // null empties the field; otherwise the number is written with the current fraction
        // digits.
        if (valor != null)
            setText(numDocument.formato.format(valor));
        else
            setText("");
    }

    /**
     * An empty text converts to a null value instead of throwing ParseException.
     */
    private static class FormatoNumerico extends NumberFormatter
    {
    
        @Override
        public Object stringToValue(String text) throws java.text.ParseException
        {
            return text.length() != 0 ? super.stringToValue(text) : null;
        }
    }

    public void limpar()
    {
        msgErro = null;
        setBackground(defaultBackgroundcolor);
    }

    /**
     * Starts with limpar, so an earlier error is dropped, and disabled fields always pass. A
     * required field fails when its value is 0, so an entered "0" counts as empty.
     */
    public boolean validar()
    {
        limpar();
        if (this.isEnabled())
            if (obrigatorio)
                if (this.getValorNumerico() == null || this.getValorNumerico().doubleValue() == 0)
                    if (this.label != null)
                        msgErro = label.getText() + " " + erroObrigatoriedade;
                    else
                        msgErro = erroObrigatoriedade;

        if (msgErro != null)
        {
            setBackground(Validavel.ERROR_COLOR);
            this.requestFocus();
        }

        return msgErro == null ? true : false;
    }

    public String getMensagem()
    {
        return msgErro;
    }

    public void setObrigatorio(Boolean obrigatorio)
    {
        this.obrigatorio = obrigatorio;
    }

    public Boolean getObrigatorio()
    {
        return obrigatorio;
    }

    public void setErroObrigatoriedade(String erroObrigatoriedade)
    {
        this.erroObrigatoriedade = erroObrigatoriedade;
    }

    public String getErroObrigatoriedade()
    {
        return erroObrigatoriedade;
    }

    public void setLabel(JLabel label)
    {
        this.label = label;
    }

    public JLabel getLabel()
    {
        return label;
    }

    public void selecionar()
    {
        this.requestFocus();
    }

}
