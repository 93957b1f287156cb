/*
 * Text field that applies a fixed input mask and accepts only typed digits, with the
 * required-field check from Validavel. A MaskFormatter subclass gives a field without digits a
 * null value, which validar then reports when the field is required.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.text.MaskFormatter;

/**
 * Util para fazer máscaras de telefone e notas de cpf.
 */
public class MaskedField extends JFormattedTextField implements KeyListener, Validavel
{

    private static final long serialVersionUID = 1L;

    /**
     * Same instance as the field's formatter; setMascara changes the mask through it.
     */
    MaskFormatter formatadorMascara = null;

    /**
     * In these masks each '#' takes one digit and the other characters are fixed; TELEFONE has 10
     * digit slots.
     */
    public static final String TELEFONE = "(##) ####-####";

    public static final String CPF = "###.###.###-##";

    public static final String CEP = "##.###-###";

    public static final String RG = "###.###.###.###";

    private Boolean obrigatorio = false;

    private String erroObrigatoriedade = "Preenchimento obrigatório.";

    private Color defaultBackgroundcolor;

    private String msgErro;

    private JLabel label;

    public MaskedField()
    {
        super(new MaskFormatter()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public Object stringToValue(String string) throws java.text.ParseException
            {
                // Everything but digits is stripped first, so a blank field such as "(__)
                // ____-____" yields null instead of being parsed.
                return null != string && string.replaceAll("[^0-9]", "").length() != 0 ? super.stringToValue(string) : null;
            }

        });

        formatadorMascara = ((MaskFormatter) getFormatter());
        // '_' fills the digit slots not yet typed.
        formatadorMascara.setPlaceholderCharacter('_');
        addKeyListener(this);
        defaultBackgroundcolor = getBackground();
    }

    public String getMascara()
    {
        return formatadorMascara.getMask();
    }

    /**
     * The column count follows the mask length, so CPF gives 14, and setValue("") clears the old
     * value. If setMask throws, the stack trace is printed and the remaining steps are skipped.
     */
    public void setMascara(String mask)
    {
        try
        {
            formatadorMascara.setMask(mask);
            this.setColumns(mask.length());
            formatadorMascara.setPlaceholderCharacter('_');
            setValue("");
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ctrl+V is swallowed so pasted text cannot get past the digit-only filter in keyTyped.
     */
    public void keyPressed(KeyEvent event)
    {
        if (event.isControlDown() && event.getKeyCode() == KeyEvent.VK_V)
            event.consume();
    }

    public void keyReleased(KeyEvent event)
    {
    }

    /**
     * Non-digit keys are consumed; the mask's fixed characters come from the formatter and are not
     * typed.
     */
    public void keyTyped(KeyEvent event)
    {
        // aceitar somente 0-9
        if (!(event.getKeyChar() >= '0' && event.getKeyChar() <= '9'))
            event.consume();
    }

    public void limpar()
    {
        msgErro = null;
        setBackground(defaultBackgroundcolor);
    }

    /**
     * An error is set only when the field is required and its value is null or empty. The label
     * text is prefixed when a label is set, as in "CPF Preenchimento obrigatório.". A message
     * stays until limpar clears it, and while one exists the field is painted and focused.
     */
    public boolean validar()
    {

        if (obrigatorio)
            if (this.getValue() == null || this.getValue().equals(""))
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
        return this.msgErro;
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
