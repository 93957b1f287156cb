/*
 * Password field with a length limit and the required-field check. keyTyped refuses keys once the
 * limit is reached, and keyReleased trims text that got past the limit, such as pasted text.
 * validar reports an empty required field.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

public class PasswordField extends JPasswordField implements KeyListener, Validavel
{

    private final static Logger LOGGER = Logger.getLogger(PasswordField.class);

    private static final long serialVersionUID = -1154519597499440908L;

    private Boolean obrigatorio = false;

    private String erroObrigatoriedade = "Preenchimento obrigatório.";

    private Color defaultBackgroundcolor;

    private String msgErro;

    private JLabel label;

    public PasswordField()
    {
        super();
        addKeyListener(this);
        defaultBackgroundcolor = getBackground();
    }

    /**
     * Default limit of 45 characters.
     */
    int maxlength = 45;

    public int getMaxlength()
    {
        return maxlength;
    }

    public void setMaxlength(int maxlength)
    {
        this.maxlength = maxlength;
    }

    public void keyPressed(KeyEvent event)
    {
    }

    /**
     * For example, pasting 50 characters under the limit of 45 leaves only the first 45 once the
     * key is released.
     */
    public void keyReleased(KeyEvent event)
    {
        try
        {
            final JPasswordField txtField = (JPasswordField) event.getSource();
            if (txtField.getPassword().length > maxlength)
                txtField.setText(txtField.getDocument().getText(0, maxlength));
        } catch (BadLocationException ex)
        {
            LOGGER.error(ex.getMessage(), ex);
        }

    }

    public void keyTyped(KeyEvent event)
    {
        final JPasswordField txtField = (JPasswordField) event.getSource();
        // Uses >= because the typed character is not yet in the field: at 45 of 45 it is dropped.
        if (txtField.getPassword().length >= maxlength)
            event.consume();
    }

    public void limpar()
    {
        msgErro = null;
        setBackground(defaultBackgroundcolor);
    }

    /**
     * Disabled fields pass, and an enabled required field fails when empty. A message set earlier
     * stays until limpar clears it.
     */
    public boolean validar()
    {

        if (this.isEnabled())
            if (obrigatorio)
                if (this.getPassword().length == 0)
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
