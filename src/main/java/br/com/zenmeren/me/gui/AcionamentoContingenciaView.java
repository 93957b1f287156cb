/*
 * Modal Swing dialog that lets the operator switch the active emission type for one document model
 * and records the switch in the shared MTPConfig. A caller goes through solicitar, which reuses
 * the static instance or builds a new one for a different listener. It loads the requested type
 * into the dialog and blocks until the dialog is hidden. The button handler validates the
 * justification, asks for confirmation and shows a paper reminder. It then stores the active type
 * under a model-specific key, plus justification and timestamp when leaving the normal type, and
 * hides the dialog. After that, solicitar notifies the listener only if the confirmation flag was
 * set.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import rachel.ResMan;

/**
 * Modal dialog that asks the operator to switch the emission type, requiring a justification
 * whenever the requested type differs from the listener's normal type. One shared instance is
 * reused through solicitar while the requests come from the same listener.
 */
public class AcionamentoContingenciaView extends JDialog {

    /**
     * Both keys come from the listener's normal type; solicitar builds a new instance when the
     * listener changes.
     */
    private final MEConfig.ME_KEYS config_key_timestamp;
    private final MEConfig.ME_KEYS config_key_justificativa;

    private static Logger log = Logger.getLogger(AcionamentoContingenciaView.class);
    private static final long serialVersionUID = 3991879739210400614L;
    /**
     * Single dialog shared by every solicitar call; it is replaced only when a request comes from
     * a different listener object.
     */
    private static AcionamentoContingenciaView instance;
    /**
     * Captured once when the class loads and used for every write and printer lookup in this
     * class.
     */
    private static MTPConfig mtpconfig = MTPConfig.getInstancePadrao();
    private final ContingenciaListener contingenciaListener;

    /**
     * Set by solicitar before each showing; validar, the button handler and the paper message all
     * compare or display this value.
     */
    private TIPO_EMISSAO tipoEmissaoSolicitado = null;
    /**
     * Reset to false by solicitar on every call and set to true only after a confirmed switch, so
     * it is the value solicitar returns.
     */
    private boolean acionamentoConfirmado = false;

    /**
     * Chooses which MOTOR_KEYS entry receives the active emission type when the switch is
     * confirmed.
     */
    private MODELO_ME modelo;

    private JButton btnAcionarContingencia;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JLabel lblTipoEmissaoSelecionado;
    private JTextArea txtJustContingencia;

    public AcionamentoContingenciaView(ContingenciaListener contingenciaListener) {
        super();
        this.contingenciaListener = contingenciaListener;
        config_key_justificativa = contingenciaListener.tipo_emissao_normal.getKeyJustContingencia();
        config_key_timestamp = contingenciaListener.tipo_emissao_normal.getKeyTimestampContingencia();
        // The components must exist before carregarCampos writes into the text area, and the two
        // keys must already be assigned because carregarCampos reads one of them.
        this.initComponents();
        this.carregarCampos();
    }

    /**
     * Carregar dados do arquivo de configuração
     */
    private void carregarCampos() {
        // Runs only at construction; a reused instance keeps whatever text the area held after its
        // previous showing, including text cleaned by validar.
        txtJustContingencia.setText(MTPConfig.getInstancePadrao()
            .getString(config_key_justificativa));
    }

    /**
     * This method is called from within the constructor to initialize the dialog.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed">
    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        txtJustContingencia = new JTextArea();
        jLabel2 = new JLabel();
        btnAcionarContingencia = new JButton();
        jLabel3 = new JLabel();
        lblTipoEmissaoSelecionado = new JLabel();

        setName("Form");

        // Every label, title and font below is looked up by key (for example "jLabel1.text") in
        // the resource map bound to this class within the MotorPerifericoGuiMain application
        // context.
        ResourceMap resourceMap = Application.getInstance(MotorPerifericoGuiMain.class).getContext().getResourceMap(AcionamentoContingenciaView.class);
        jPanel1.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title", new Object[0]))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N

        setTitle(resourceMap.getString("pnlAcion.title", new Object[0])); // NOI18N
        Image icon = ResMan.getIcon("br/com/zenmeren/me/gui/resources/icon/icone.png").getImage();
        this.setIconImage(icon);
        setResizable(false);

        jLabel1.setText(resourceMap.getString("jLabel1.text", new Object[0])); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        txtJustContingencia.setColumns(20);
        txtJustContingencia.setRows(5);
        txtJustContingencia.setName("txtJustContingencia"); // NOI18N
        jScrollPane1.setViewportView(txtJustContingencia);

        jLabel2.setText(resourceMap.getString("jLabel2.text", new Object[0])); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        btnAcionarContingencia.setText(resourceMap.getString("btnAcionarContingencia.text", new Object[0])); // NOI18N
        btnAcionarContingencia.setName("btnAcionarContingencia"); // NOI18N
        btnAcionarContingencia.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAcionarContingenciaActionPerformed(evt);
            }
        });

        jLabel3.setText(resourceMap.getString("jLabel3.text", new Object[0])); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        // The text set here is only a placeholder; solicitar overwrites it with the requested
        // type's description on every call.
        lblTipoEmissaoSelecionado.setFont(resourceMap.getFont("lblTipoEmissaoSelecionado.font")); // NOI18N
        lblTipoEmissaoSelecionado.setText(resourceMap.getString("lblTipoEmissaoSelecionado.text", new Object[0])); // NOI18N
        lblTipoEmissaoSelecionado.setName("lblTipoEmissaoSelecionado"); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblTipoEmissaoSelecionado, GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
                        .addContainerGap(161, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
                            .addComponent(jLabel2)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(104, 104, 104)
                                .addComponent(btnAcionarContingencia))
                            .addComponent(jLabel1))
                        .addContainerGap())))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(lblTipoEmissaoSelecionado))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addComponent(btnAcionarContingencia)
                .addContainerGap(30, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes; since resizing is disabled, this size
        // stays fixed.
        pack();
    }// </editor-fold>

    /**
     * @param cl listener de contingência
     * @param tipoEmissao tipo de emissão solicitado
     * @return true se o acionamento foi confirmado
     */
    public static boolean solicitar(
            ContingenciaListener cl, TIPO_EMISSAO tipoEmissao) {

        // The second check inside the lock stops two threads from each building a dialog for the
        // same listener; listeners are compared by reference, not by equals.
        if (instance == null || instance.contingenciaListener != cl) {
            synchronized (AcionamentoContingenciaView.class) {
                if (instance == null || instance.contingenciaListener != cl) {
                    // A request from another listener (another model's menu) gets a dialog with
                    // that listener's keys and normal type.
                    instance = new AcionamentoContingenciaView(cl);
                }
            }
        }

        // Refreshed on each call because the reused instance may still hold the model from an
        // earlier request.
        instance.setModelo(cl.getModelo());
        // Without this reset, an earlier confirmation would make a later call return true even
        // when the operator just closes the window.
        instance.acionamentoConfirmado = false;

        MotorPerifericoGui.centerContainer(instance);

        // Exibir texto:
        instance.tipoEmissaoSolicitado = tipoEmissao;
        instance.lblTipoEmissaoSelecionado.setText(tipoEmissao.getDescricao());
        // Comparing with the listener's normal type decides the mode. If the request equals the
        // normal type, the text area is disabled and the button reads "Encerrar Contingência". Any
        // other type enables the text area and the button reads "Acionar Contingência".
        instance.txtJustContingencia.setEnabled(tipoEmissao != cl.tipo_emissao_normal.getTpEmis());
        instance.btnAcionarContingencia.setText(tipoEmissao != cl.tipo_emissao_normal.getTpEmis() ? "Acionar Contingência" : "Encerrar Contingência");
        instance.setModal(true);
        // Being modal, this call blocks until the dialog is hidden, either by a confirmed switch
        // in the button handler or by closing the window, which leaves the flag false.
        instance.setVisible(true);

        if (instance.acionamentoConfirmado) {
            // The listener is told about the new type only after the configuration was written in
            // the button handler.
            cl.marcarTipoEmissao(tipoEmissao);
        }

        return instance.acionamentoConfirmado;
    }

    public void setModelo(MODELO_ME modelo) {
        this.modelo = modelo;
    }

    private void btnAcionarContingenciaActionPerformed(ActionEvent evt) {
        // If validation fails, an error is shown and the dialog stays open for correction.
        if (this.validar()) {
            // CONFIRMAR:
            int confirm = JOptionPane.showConfirmDialog(null, String.format("Deseja ativar o modo de emissão '%s'?", tipoEmissaoSolicitado.getDescricao()),
                    "Modo de Emissão", JOptionPane.YES_NO_OPTION);

            // OK_OPTION and YES_OPTION share the same value, so this accepts the Yes answer of the
            // YES_NO dialog.
            if (confirm == JOptionPane.OK_OPTION) {
                // The paper reminder is shown before anything is written to the configuration.
                exibirMensagemPapelContingencia();

                MOTOR_KEYS tipoEmissao;

                // CTE and NFCE each have their own key; every other model falls back to the
                // generic TIPO_EMISSAO_ATIVO key.
                switch (modelo) {
                    case CTE:
                        tipoEmissao = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE;
                        break;
                    case NFCE:
                        tipoEmissao = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE;
                        break;
                    default:
                        tipoEmissao = MOTOR_KEYS.TIPO_EMISSAO_ATIVO;
                        break;
                }

                // Marcar tipo de emissão no MTPConfig
                // Gravar arquivo:
                mtpconfig.setProperty(tipoEmissao, tipoEmissaoSolicitado);
                
                // Justification and timestamp are written only when entering a non-normal type;
                // returning to normal leaves the previously stored values as they were.
                if (tipoEmissaoSolicitado != contingenciaListener.tipo_emissao_normal.getTpEmis()) {
                    // Definir também a justificativa:
                    mtpconfig.setProperty(config_key_justificativa, txtJustContingencia.getText());
                    // Stored as a string of epoch milliseconds taken at confirmation time.
                    mtpconfig.setProperty(config_key_timestamp, new Date().getTime() + "");
                }
                
                log.debug("Tipo emissao selecionado: " + tipoEmissaoSolicitado.toString());

                setVisible(false);
                acionamentoConfirmado = true;
            }
        }
    }

    private void exibirMensagemPapelContingencia() {
        // OFF_NFCE gets no printer reminder at all.
        if (tipoEmissaoSolicitado != TIPO_EMISSAO.OFF_NFCE) {
            String message;
            // FS and FSDA print on the contingency printer. In homologation the message warns
            // against using security forms; otherwise it asks that the forms be loaded.
            if (tipoEmissaoSolicitado == TIPO_EMISSAO.FS || tipoEmissaoSolicitado == TIPO_EMISSAO.FSDA) {
                if (mtpconfig.getAmbiente() == TIPO_AMBIENTE.HOMOLOGACAO) {
                    message = "ATENÇÃO! O motor periférico está configurado para emitir em ambiente de homologação.\n"
                            + "Portanto não utilize formulários de segurança na impressora \"" + mtpconfig.getString(MTPConfig.MTP_KEYS.IMPRESSORA_CONTINGENCIA) + "\".";
                } else {
                    message = "Certifique-se de que a impressora " + mtpconfig.getString(MTPConfig.MTP_KEYS.IMPRESSORA_CONTINGENCIA) + " está carregada com os formulários de segurança.";
                }
            } else {
                // Every other type refers to the normal printer loaded with plain A4 paper.
                message = "Certifique-se de que a impressora \"" + mtpconfig.getString(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL) + "\" está carregada com papéis A4 normais.";
            }

            JOptionPane.showMessageDialog(null, message, "Modo de Emissão", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private boolean validar() {
        // Returning to the normal type needs no justification, matching the disabled text area set
        // by solicitar.
        if (tipoEmissaoSolicitado == contingenciaListener.tipo_emissao_normal.getTpEmis()) {
            // Não precisa da justificativa...
            return true;
        }
        
        String just = txtJustContingencia.getText();
        // isBlank rejects null, empty and whitespace-only text before any cleaning.
        if (StringUtils.isBlank(just)) {
            msgerro("Informe a justificativa para a entrada em contingência!");
            return false;
        }

        // Example: "  falha\n\nna  rede  " is trimmed to "falha\n\nna  rede". Each CR, LF or tab
        // becomes a space, giving "falha  na  rede". The runs of spaces then collapse to "falha na
        // rede", which has 13 characters and fails the minimum below.
        just = just.trim().replaceAll("[\\r\\n\\t]", " ");
        just = just.replaceAll("[ ]{2,}", " ");

        // Both length limits apply to the cleaned text, so the accepted range is 15 to 256
        // characters inclusive.
        if (just.length() < 15) {
            msgerro("A justificativa deve conter no mínimo 15 caracteres, sem espaços e quebras de linha no início ou fim!");
            return false;
        }
        
        if (just.length() > 256) {
            msgerro("A justificativa não pode exceder 256 caracteres");
            return false;
        }
        
        // The button handler reads the justification back through getText, so writing the cleaned
        // text here is what makes the cleaned version the one that gets stored.
        txtJustContingencia.setText(just); // <-- Salvar com justificativas limpa
        return true;
    }

    private void msgerro(String msg) {
        msg(msg, JOptionPane.ERROR_MESSAGE);
    }

    private void msg(String msg, int level) {
        // Error messages are parented to this dialog and always titled "Erro", while the
        // confirmation and paper dialogs use a null parent.
        JOptionPane.showMessageDialog(
                this,
                msg,
                "Erro",
                level);
    }
}
