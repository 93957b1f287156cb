/*
 * Builds the last screen of a Swing setup wizard. On it the user chooses whether issued documents
 * print automatically, which printer, tray and copy count to use for normal and contingency
 * printing, and whether PDF copies go to a folder. Printing uses either one set of settings for
 * everything or a separate set per CNPJ/series pair. Per-pair values live in an in-memory map
 * keyed by config key plus a "_cnpj_serie" suffix, and a list is kept in the same order as the
 * pair combo. Changing the selected pair saves the widgets into the map under the old pair and
 * reloads them from the new one; on "Finalizar" the form is validated, handed to
 * MotorPerifericoConfigHandle, persisted, and a thread waiting on MotorPerifericoGui's lock is
 * notified.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.me.controle.InstaladorMotorPeriferico;
import br.com.zenmeren.me.gui.MotorPerifericoConfigHandle;
import br.com.zenmeren.me.gui.MotorPerifericoGui;
import br.com.zenmeren.me.gui.PerifericoTrayIcon;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.ProcurarListener;
import br.com.zenmeren.util.UCpfCnpj;

import gov.sefaz.util.Impressora;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.attribute.standard.MediaTray;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DadosImpressaoView extends TelaDeConfiguracaoAbstrata {
    
    private static final long serialVersionUID = 1L;
    /**
     * Holds printer settings as strings, keyed by an MTP_KEYS constant plus a suffix. The suffix
     * is "" for the single-printer entry and "_" plus a cnpjSerieList entry for each pair, e.g.
     * IMPRESSORA_NORMAL + "_<cnpj digits>_3". Only the selected pair's values are shown in the
     * widgets; the other pairs' values are kept here until finalizar copies them out.
     */
    private Map<String, String> impMultiplaConfig = new HashMap<>();
    private JTextField textPastaPdf;
    /**
     * Master switch: when cleared, the printer widgets and both mode radio buttons are disabled,
     * and finalizar writes zero copies instead of printer settings.
     */
    private JCheckBox ckbImprimirDame;
    private JComboBox cmbImpNormal = new JComboBox();
    private JComboBox cmbBandejaNormal = new JComboBox();
    private JSpinner spiCopiasNormal;
    private JComboBox cmbImpContingencia = new JComboBox();
    private JComboBox cmbBandejaContingencia = new JComboBox();
    private JSpinner spiCopiasContingencia;
    private JRadioButton rdbImpressoraUnica;
    private JRadioButton rdbImpressoraMultipla;
    private JComboBox cmbImpMultiplaCnpjSerie = new JComboBox();
    private JButton btnImpMultiplaNovaConfiguracao;
    private JButton btnImpMultiplaRemover;
    private JRadioButton rdbtnSimNestaPasta;
    private JButton btnSelecionarPastaPdf;
    /**
     * Entries have the form "<cnpj digits>_<serie>" and follow the order of
     * cmbImpMultiplaCnpjSerie's items, so combo index i names entry i. The add and remove handlers
     * change both together. Stays null until carregarCombos creates it.
     */
    private List<String> cnpjSerieList;
    /**
     * Placeholder kept at index 0 of both printer combos and both tray combos. Index 0 is how the
     * code reads "nothing chosen", and this exact text is what gets stored when a combo is left on
     * it.
     */
    private static final String SELECIONE = "-- Selecione --";
    private static final Logger LOG = Logger.getLogger(DadosIntegracaoView.class);

    public DadosImpressaoView() {
        super("Assistente de Configuração - Motor Periférico 5/5");
        setIconImage(Toolkit.getDefaultToolkit().getImage(DadosImpressaoView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/icone.png")));
        // Ten rows, filled top to bottom by the "cell 0 0" through "cell 0 9" constraints below.
        getContentPane().setLayout(new MigLayout("", "[434px,grow]", "[17px][][109.00,grow][49.00,grow][grow][33.00,grow][grow][grow][][grow]"));
        
        JLabel lblTitulo = new JLabel("Preferências de Impressão");
        lblTitulo.setFont(new Font("Verdana", Font.PLAIN, 14));
        getContentPane().add(lblTitulo, "flowx,cell 0 0,alignx center,aligny top");
        
        JSeparator separator = new JSeparator();
        getContentPane().add(separator, "cell 0 1, grow");
        
        ckbImprimirDame = new JCheckBox("Imprimir documentos automaticamente quando forem emitidos.");
        ckbImprimirDame.setToolTipText("<html><b>Imprimir documentos automaticamente quando forem emitidos:</b> sempre <br>que um documento fiscal for emitido, seu documento auxiliar (DANFE, DACTE ou <br>DANFCE) ser&aacute; impresso automaticamente na(s) impressora(s) selecionada(s).<html>");
        ckbImprimirDame.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                ckbImprimirDameActionPerformed(e);
            }
        });
        getContentPane().add(ckbImprimirDame, "cell 0 2");
        
        JPanel panel = new JPanel();
        getContentPane().add(panel, "cell 0 3,grow");
        panel.setLayout(new MigLayout("", "[]", "[][]"));
        
        ButtonGroup bgroup = new ButtonGroup();

        rdbImpressoraUnica = new JRadioButton("Quero imprimir todos os documentos em uma única impressora.");
        rdbImpressoraUnica.setToolTipText("<html><b>Quero imprimir todos os documentos em uma &uacute;nica impressora:</b> <br>Ao selecionar essa op&ccedil;&atilde;o, todos os documentos auxiliares ser&atilde;o <br>impressos em uma &uacute;nica impressora.<html>");
        // Both mode radio buttons start disabled; habilitarCampos at the end of the constructor
        // enables them only if the auto-print box is checked.
        rdbImpressoraUnica.setEnabled(false);
        rdbImpressoraUnica.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                rdbImpressoraUnicaActionPerformed(e);
            }
        });
        // Single mode is the default; carregarCampos selects it again.
        rdbImpressoraUnica.setSelected(true);
        panel.add(rdbImpressoraUnica, "cell 0 0");

        
        rdbImpressoraMultipla = new JRadioButton("Quero imprimir em impressoras diferentes para cada CNPJ ou Série.");
        rdbImpressoraMultipla.setToolTipText("<html><b>Quero imprimir em uma impressora diferente para cada CNPJ ou S&eacute;rie:</b> <br>Ao selecionar essa op&ccedil;&atilde;o, &eacute; poss&iacute;vel <br>definir crit&eacute;rios de impress&atilde;o de documentos auxiliares. &Eacute; <br>poss&iacute;vel escolher uma impressora para cada CNPJ ou S&eacute;rie do <br>Documento Fiscal. Para criar novos crit&eacute;rios, clique no bot&atilde;o <br>&quot;Nova configura&ccedil;&atilde;o&quot;. Crit&eacute;rios poder&atilde;o ser <br>removidos ao acionar o bot&atilde;o &quot;Remover&quot;.</html>");
        rdbImpressoraMultipla.setEnabled(false);
        rdbImpressoraMultipla.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                rdbImpressoraMultiplaActionPerformed(e);
            }
        });
        panel.add(rdbImpressoraMultipla, "cell 0 1");
        bgroup.add(rdbImpressoraUnica);
        bgroup.add(rdbImpressoraMultipla);
        
        JPanel panel3 = new JPanel();
        getContentPane().add(panel3, "cell 0 4,grow");
        panel3.setLayout(new MigLayout("", "[grow][][]", "[]"));
        
        // Replaces the instance made at the field declaration; only this one gets the listener and
        // is placed on screen. The other combos follow the same pattern.
        cmbImpMultiplaCnpjSerie = new JComboBox();
        cmbImpMultiplaCnpjSerie.setEnabled(false);
        cmbImpMultiplaCnpjSerie.setToolTipText("Selecione um par CNPJ/Série para configurar a impressora correspondente.");
        // Swing sends a DESELECTED event for the old item and a SELECTED event for the new one on
        // each selection change. The handler runs for both and does not tell them apart.
        cmbImpMultiplaCnpjSerie.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                cmbImpMultiplaCnpjSerieItemStateChanged(e);
            }
        });
        panel3.add(cmbImpMultiplaCnpjSerie, "flowx,cell 0 0,growx");
        
        btnImpMultiplaNovaConfiguracao = new JButton("Nova configuração");
        btnImpMultiplaNovaConfiguracao.setToolTipText("Clique para adicionar nova configuração de impressora para um CNPJ/Série.");
        btnImpMultiplaNovaConfiguracao.setEnabled(false);
        btnImpMultiplaNovaConfiguracao.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                btnImpMultiplaNovaConfiguracaoActionPerformed(e);
            }
        });
        panel3.add(btnImpMultiplaNovaConfiguracao, "cell 1 0");
        
        btnImpMultiplaRemover = new JButton("Remover");
        btnImpMultiplaRemover.setToolTipText("Remove a configuração de CNPJ/Série atualmente selecionada.");
        btnImpMultiplaRemover.setEnabled(false);
        btnImpMultiplaRemover.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                btnImpMultiplaRemoverActionPerformed(e);
            }
        });
        panel3.add(btnImpMultiplaRemover, "cell 2 0");
        
        JPanel panel4 = new JPanel();
        panel4.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
        getContentPane().add(panel4, "cell 0 5,grow");
        
        JPanel panel5 = new JPanel();
        panel5.setName("jPanel7"); // NOI18N
        panel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Impressora de DANFE/DACTE/DANFCE Normal"));
        
        JLabel lblCopias = new JLabel();
        lblCopias.setToolTipText("<html><b>C&oacute;pias:</b> Selecione o n&uacute;mero de c&oacute;pias de Documentos Auxiliares que deseja imprimir quando houver uma emiss&atilde;o de documento fiscal.<html>");
        lblCopias.setText("Cópias:");
        lblCopias.setName("jLabel18"); // NOI18N
        
        JLabel lblImpressora = new JLabel();
        lblImpressora.setToolTipText("<html><b>Impressora:</b> Selecione a impressora desejada.</html>");
        lblImpressora.setText("Impressora:");
        lblImpressora.setName("jLabel15"); // NOI18N
        
        JLabel lblBandeja = new JLabel();
        lblBandeja.setToolTipText("<html><b>Bandeja:</b> Selecione a bandeja desejada (opcional).</html>");
        lblBandeja.setText("Bandeja:");
        lblBandeja.setName("jLabel17"); // NOI18N
        
        cmbBandejaNormal = new JComboBox();
        cmbBandejaNormal.setToolTipText("<html><b>Bandeja:</b> Selecione a bandeja desejada (opcional).</html>");
        cmbBandejaNormal.setName("cmbBandejaNormal"); // NOI18N
        cmbBandejaNormal.setEnabled(false);
        // Dummy items; carregarCombos clears this model and adds the real trays before any value
        // is loaded.
        cmbBandejaNormal.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        
        JLabel lblopcional = new JLabel();
        lblopcional.setText("(Opcional)");
        lblopcional.setName("jLabel31");

        spiCopiasNormal = new JSpinner();
        spiCopiasNormal.setToolTipText("<html><b>C&oacute;pias:</b> Selecione o n&uacute;mero de c&oacute;pias de Documentos Auxiliares que deseja imprimir quando houver uma emiss&atilde;o de documento fiscal.<html>");
        spiCopiasNormal.setName("spiCopiasNormal");
        spiCopiasNormal.setEnabled(false);
        // Normal copies are limited to 0..99. The contingency spinner below keeps JSpinner's
        // default number model, which has no bounds.
        spiCopiasNormal.setModel(new SpinnerNumberModel(1, 0, 99, 1));
        
        cmbImpNormal = new JComboBox();
        cmbImpNormal.setToolTipText("<html><b>Impressora:</b> Selecione a impressora desejada.</html>");
        cmbImpNormal.setName("cmbImpNormal"); // NOI18N
        cmbImpNormal.setEnabled(false);
        // Dummy items; carregarCombos replaces them with the placeholder and the installed
        // printers.
        cmbImpNormal.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        
        GroupLayout glpanel5 = new GroupLayout(panel5);
        glpanel5.setHorizontalGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 394, Short.MAX_VALUE).addGroup(glpanel5.createSequentialGroup().addContainerGap().addGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(lblCopias).addComponent(lblImpressora).addComponent(lblBandeja)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(glpanel5.createSequentialGroup().addComponent(cmbBandejaNormal, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblopcional)).addComponent(spiCopiasNormal, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addComponent(cmbImpNormal, GroupLayout.PREFERRED_SIZE, 272, GroupLayout.PREFERRED_SIZE)).addContainerGap(41, Short.MAX_VALUE)));
        glpanel5.setVerticalGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 117, Short.MAX_VALUE).addGroup(glpanel5.createSequentialGroup().addContainerGap().addGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cmbImpNormal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(lblImpressora)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cmbBandejaNormal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(lblBandeja).addComponent(lblopcional)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(glpanel5.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblCopias).addComponent(spiCopiasNormal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addContainerGap(-1, Short.MAX_VALUE)));
        panel5.setLayout(glpanel5);
        
        JPanel panel6 = new JPanel();
        panel6.setName("jPanel10"); // NOI18N
        panel6.setBorder(javax.swing.BorderFactory.createTitledBorder("Impressora de DANFE/DACTE/DANFCE em Contingência (FS/FSDA)"));
        
        JLabel lblCopias1 = new JLabel();
        lblCopias1.setToolTipText("<html><b>C&oacute;pias:</b> Selecione o n&uacute;mero de c&oacute;pias de Documentos Auxiliares que deseja imprimir quando houver uma emiss&atilde;o de documento fiscal.<html>");
        lblCopias1.setText("Cópias:");
        lblCopias1.setName("jLabel21"); // NOI18N
        
        JLabel lblImpressora1 = new JLabel();
        lblImpressora1.setToolTipText("<html><b>Impressora:</b> Selecione a impressora desejada.</html>");
        lblImpressora1.setText("Impressora:");
        lblImpressora1.setName("jLabel19"); // NOI18N
        
        JLabel lblBandeja1 = new JLabel();
        lblBandeja1.setToolTipText("<html><b>Bandeja:</b> Selecione a bandeja desejada (opcional).</html>");
        lblBandeja1.setText("Bandeja:");
        lblBandeja1.setName("jLabel20"); // NOI18N
        
        cmbBandejaContingencia = new JComboBox();
        cmbBandejaContingencia.setToolTipText("<html><b>Bandeja:</b> Selecione a bandeja desejada (opcional).</html>");
        cmbBandejaContingencia.setName("cmbBandejaContingencia"); // NOI18N
        cmbBandejaContingencia.setEnabled(false);
        
        JLabel lblopcional1 = new JLabel();
        lblopcional1.setText("(Opcional)");
        lblopcional1.setName("jLabel32");

        spiCopiasContingencia = new JSpinner();
        spiCopiasContingencia.setToolTipText("<html><b>C&oacute;pias:</b> Selecione o n&uacute;mero de c&oacute;pias de Documentos Auxiliares que deseja imprimir quando houver uma emiss&atilde;o de documento fiscal.<html>");
        spiCopiasContingencia.setName("spiCopiasContingencia");
        spiCopiasContingencia.setEnabled(false);
        
        cmbImpContingencia = new JComboBox();
        cmbImpContingencia.setToolTipText("<html><b>Impressora:</b> Selecione a impressora desejada.</html>");
        cmbImpContingencia.setName("cmbImpContingencia"); // NOI18N
        cmbImpContingencia.setEnabled(false);

        GroupLayout glpanel6 = new GroupLayout(panel6);
        glpanel6.setHorizontalGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 394, Short.MAX_VALUE).addGroup(glpanel6.createSequentialGroup().addContainerGap().addGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(lblCopias1).addComponent(lblImpressora1).addComponent(lblBandeja1)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(glpanel6.createSequentialGroup().addComponent(cmbBandejaContingencia, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(lblopcional1)).addComponent(spiCopiasContingencia, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addComponent(cmbImpContingencia, GroupLayout.PREFERRED_SIZE, 272, GroupLayout.PREFERRED_SIZE)).addContainerGap(41, Short.MAX_VALUE)));
        glpanel6.setVerticalGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 117, Short.MAX_VALUE).addGroup(glpanel6.createSequentialGroup().addContainerGap().addGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cmbImpContingencia, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(lblImpressora1)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cmbBandejaContingencia, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(lblBandeja1).addComponent(lblopcional1)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(glpanel6.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblCopias1).addComponent(spiCopiasContingencia, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addContainerGap(-1, Short.MAX_VALUE)));
        panel6.setLayout(glpanel6);
        
        GroupLayout glpanel4 = new GroupLayout(panel4);
        glpanel4.setHorizontalGroup(glpanel4.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 419, Short.MAX_VALUE).addGroup(glpanel4.createSequentialGroup().addContainerGap().addGroup(glpanel4.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panel5, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(panel6, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addContainerGap(11, Short.MAX_VALUE)));
        glpanel4.setVerticalGroup(glpanel4.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 261, Short.MAX_VALUE).addGroup(glpanel4.createSequentialGroup().addContainerGap().addComponent(panel5, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panel6, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addContainerGap(-1, Short.MAX_VALUE)));
        panel4.setLayout(glpanel4);
        
        JLabel lblGravarPdf = new JLabel("Deseja gravar uma cópia em PDF dos documentos gerados?");
        lblGravarPdf.setToolTipText("<html><b>Deseja gravar uma c&oacute;pia em PDF dos documentos gerados:<\\b> Fica a <br>seu crit&eacute;rio gravar uma c&oacute;pia dos documentos auxiliares <br>(DANFE/DACTE/DANFCE) em um diret&oacute;rio a sua escolha.</html>");
        getContentPane().add(lblGravarPdf, "cell 0 6");
        
        JPanel panel_1 = new JPanel();
        getContentPane().add(panel_1, "cell 0 7,grow");
        panel_1.setLayout(new MigLayout("", "[][grow][]", "[][]"));
        
        ButtonGroup bgroup1 = new ButtonGroup();

        // Local radio button: finalizar only asks rdbtnSimNestaPasta, so "Não" means that button
        // is left unselected.
        JRadioButton rdbtnNo = new JRadioButton("Não");
        rdbtnNo.setSelected(true);
        rdbtnNo.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The folder field and its button are usable only while "Sim" is chosen; finalizar
                // ignores the field text otherwise.
                textPastaPdf.setEnabled(false);
                btnSelecionarPastaPdf.setEnabled(false);
            }
        });
        panel_1.add(rdbtnNo, "cell 0 0");
        
        rdbtnSimNestaPasta = new JRadioButton("Sim, nesta pasta:");
        rdbtnSimNestaPasta.setToolTipText("<html><b>Deseja gravar uma c&oacute;pia em PDF dos documentos gerados:<\\b> Fica a <br>seu crit&eacute;rio gravar uma c&oacute;pia dos documentos auxiliares <br>(DANFE/DACTE/DANFCE) em um diret&oacute;rio a sua escolha.</html>");
        rdbtnSimNestaPasta.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                textPastaPdf.setEnabled(true);
                btnSelecionarPastaPdf.setEnabled(true);
            }
        });
        panel_1.add(rdbtnSimNestaPasta, "cell 0 1");
        
        bgroup1.add(rdbtnNo);
        bgroup1.add(rdbtnSimNestaPasta);
        
        textPastaPdf = new JTextField();
        textPastaPdf.setEnabled(false);
        panel_1.add(textPastaPdf, "cell 1 1,growx");
        textPastaPdf.setColumns(10);
        
        btnSelecionarPastaPdf = new JButton("Selecionar");
        // Folder picker restricted to directories; the text field is handed to the listener.
        ProcurarListener pl = new ProcurarListener(this, "Pasta de Entrada", null, textPastaPdf);
        pl.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        btnSelecionarPastaPdf.addActionListener(pl);
        btnSelecionarPastaPdf.setEnabled(false);
        panel_1.add(btnSelecionarPastaPdf, "cell 2 1");

        JSeparator separator_1 = new JSeparator();
        getContentPane().add(separator_1, "cell 0 8,grow");
        
        JPanel panel_2 = new JPanel();
        getContentPane().add(panel_2, "cell 0 9,grow");
        panel_2.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        
        JButton button = new JButton("<< Anterior");
        button.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes back without keeping anything entered on this screen.
                dispose();
                getTelaAnterior().setVisible(true);
            }
        });
        // botaoSegueOFluxo is inherited from the base screen class.
        botaoSegueOFluxo = new JButton("Finalizar");
        botaoSegueOFluxo.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                salvarDadosESeguirFluxo();
            }
        });
        panel_2.add(button);
        panel_2.add(botaoSegueOFluxo);
        
        // Order matters. carregarCombos fills all four combos and seeds the map first, because
        // carregarCampos ends up calling setSelectedIndex(0), which throws
        // IllegalArgumentException on an empty combo. habilitarCampos then sets the enabled state
        // from the checkbox that carregarCampos just decided.
        carregarCombos();
        carregarCampos();
        habilitarCampos();

        tamanho(470, 670).aparecerNoMeioDaTela()
                .encerrarAoFecharJanela().naoRedimensionavel();
    }

    /**
     * Runs when "Finalizar" is clicked. Only a valid form is written and saved, and only then is
     * the configurator-running flag cleared and one thread waiting on the shared lock woken.
     */
    private void salvarDadosESeguirFluxo() {
        // On an invalid form, validar has already shown a warning and focused the field, and the
        // window stays open.
        if(validar()) {
            dispose();
            // finalizar hands every value to MotorPerifericoConfigHandle before persistir is
            // called, so the two calls keep this order.
            finalizar();
            try {
                // An IOException from either call is logged and swallowed. The next screen is
                // still shown and the waiting thread is still released.
                MotorPerifericoConfigHandle.persistir();
                InstaladorMotorPeriferico.salvarDiretorioDeInstalacaoNaPastaHomeDoUsuario(MTPConfig.getPastaRaiz().getAbsolutePath());
            } catch (IOException e1) {
                LOG.error("Erro ao salvar os dados e/ou criar o arquivo de configuração! POR FAVOR REINSTALE O MOTOR PERIFÉRICO!", e1);
            }
            if(getProximaTela() != null) {
                getProximaTela().setVisible(true);
            }
            // notify must run while holding the same monitor, or Java throws
            // IllegalMonitorStateException. The flag is changed under the lock so the woken thread
            // sees it. Only one waiting thread is woken.
            synchronized(MotorPerifericoGui.getLock()) {
                MotorPerifericoGui.setConfiguradorRodando(false);
                MotorPerifericoGui.getLock().notify();
            }
        }
    }

    /**
     * Enables or disables every printer widget to match the checkbox, then lets
     * toggleImpressoraMultipla set the pair controls. Those are active only when printing is on
     * and multiple mode is selected. The event is never read, so habilitarCampos can pass null.
     */
    private void ckbImprimirDameActionPerformed(ActionEvent evt) {
        boolean b = ckbImprimirDame.isSelected();
        cmbImpNormal.setEnabled(b);
        cmbBandejaNormal.setEnabled(b);
        spiCopiasNormal.setEnabled(b);
        cmbImpContingencia.setEnabled(b);
        cmbBandejaContingencia.setEnabled(b);
        spiCopiasContingencia.setEnabled(b);
        rdbImpressoraUnica.setEnabled(b);
        rdbImpressoraMultipla.setEnabled(b);
        // With the box cleared this passes false, which also reloads the widgets from the single
        // entry "".
        toggleImpressoraMultipla(b && rdbImpressoraMultipla.isSelected());
    }

    /**
     * Prepara a tela para configurar impressão múltipla (por CNPJ/Série), ou apenas uma única impressora padrão.
     * Ao alternar para impressão múltipla, irá carregar os dados do CNPJ/Série selecionado.
     * @param multipla true para impressão múltipla, false para impressora única.
     */
    private void toggleImpressoraMultipla(boolean multipla) {
        cmbImpMultiplaCnpjSerie.setEnabled(multipla);
        btnImpMultiplaNovaConfiguracao.setEnabled(multipla);
        // Remove stays disabled while the pair combo is empty or its first item is blank.
        btnImpMultiplaRemover.setEnabled(multipla && cmbImpMultiplaCnpjSerie.getItemCount() > 0 && StringUtils.isNotBlank((String) cmbImpMultiplaCnpjSerie.getItemAt(0)));
        if(multipla) {
            // Passing null skips the save step, so the selected pair is only loaded into the
            // widgets.
            cmbImpMultiplaCnpjSerieItemStateChanged(null);
        }else {
            // The "" entry is written only by carregarCombos, so going back to single mode shows
            // copies 1 and 2 and the placeholder in every combo.
            carregarImpressora("");
        }
    }

    /**
     * Saves the widgets into the map entry of the item named by the event, then loads the widgets
     * from the pair now selected. It loads the single entry instead when single mode is on or
     * nothing is selected. When either event arrives the model already points to the new item. So
     * on DESELECTED the widgets still hold the old pair's edits, which are saved under the old
     * index before being overwritten, and on SELECTED the values just loaded are saved again
     * unchanged.
     */
    protected void cmbImpMultiplaCnpjSerieItemStateChanged(ItemEvent e) {
        //Attempt to save previous config in memory
        if(e!= null && e.getItem() != null && StringUtils.isNotBlank(e.getItem().toString())) {
            // The event carries the item, not its index, so the index is found by matching the
            // label against the combo's items.
            String lastItem = e.getItem().toString();
            int lastIndex = -1;
            for(int i=0;i<cmbImpMultiplaCnpjSerie.getItemCount();i++) {
                if(lastItem.equals(cmbImpMultiplaCnpjSerie.getItemAt(i))) {
                    lastIndex = i;
                    break;
                }
            }
            // A label not found in the combo saves nothing.
            if(lastIndex >= 0) {
                salvarIMPropertiesEmMemoria(lastIndex);
            }
        }
        //Load new combo selected
        String cnpjSerieSufix = "";
        // In single mode the suffix stays "", so the single entry is loaded even while a pair is
        // selected.
        if(rdbImpressoraMultipla.isSelected()) {
            int i = cmbImpMultiplaCnpjSerie.getSelectedIndex();
            // Guards against -1 (nothing selected, e.g. after the last pair is removed) and
            // against indexes past the end of the list.
            if(i >= 0 && i <= cnpjSerieList.size()-1) {
                cnpjSerieSufix = "_" + cnpjSerieList.get(i);
            }
        }
        carregarImpressora(cnpjSerieSufix);
        // Recomputed here because adding or removing pairs changes whether anything can be
        // removed.
        btnImpMultiplaRemover.setEnabled(cmbImpMultiplaCnpjSerie.getItemCount() > 0 && StringUtils.isNotBlank((String) cmbImpMultiplaCnpjSerie.getItemAt(0)));
    }

    /**
     * Copies the six widget values into the map under the suffix of pair index; a negative index
     * (no selection) saves nothing. Copy counts become strings such as "2", and a combo left on
     * index 0 stores the placeholder text itself, which validar treats like a blank value. All
     * four combos need a selection, because getSelectedItem() is dereferenced.
     */
    private void salvarIMPropertiesEmMemoria(int index) {
        if(index < 0) {
            return;
        }
        String cnpjSerieSuffix = "_" + cnpjSerieList.get(index);
        setIMPropertyString(MTP_KEYS.IMPRESSORA_NORMAL_COPIAS + cnpjSerieSuffix, "" + spiCopiasNormal.getValue());
        setIMPropertyString(MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS + cnpjSerieSuffix, ""+spiCopiasContingencia.getValue());
        setIMPropertyString(MTP_KEYS.IMPRESSORA_NORMAL + cnpjSerieSuffix, cmbImpNormal.getSelectedItem().toString());
        setIMPropertyString(MTP_KEYS.IMPRESSORA_NORMAL_BANDEJA + cnpjSerieSuffix, cmbBandejaNormal.getSelectedItem().toString());
        setIMPropertyString(MTP_KEYS.IMPRESSORA_CONTINGENCIA + cnpjSerieSuffix, cmbImpContingencia.getSelectedItem().toString());
        setIMPropertyString(MTP_KEYS.IMPRESSORA_CONTINGENCIA_BANDEJA + cnpjSerieSuffix, cmbBandejaContingencia.getSelectedItem().toString());
    }

    /**
     * Null or blank gives the default. Anything else must be an integer string: "3" gives 3, while
     * non-numeric text makes Integer.parseInt throw NumberFormatException. In this class the map
     * only gets spinner values or the seeded "1"/"2".
     */
    private int getIMPropertyInt(String key, int defaultValue) {
        String value = getIMPropertyString(key);
        if(StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * Returns null for a key never stored.
     */
    private String getIMPropertyString(String key) {
        return impMultiplaConfig.get(key);
    }

    private void setIMPropertyString(String key, String value) {
        impMultiplaConfig.put(key, value);
    }

    /**
     * Selects value if the combo holds it, else falls back to index 0. "" or null selects index 0.
     * A printer name not in the list leaves the old selection in place, the comparison fails, and
     * index 0 is forced. The stored placeholder text also fails the comparison, since index 0
     * reads as "", and ends on index 0.
     */
    private void selectStringItemForce(String value, JComboBox cmb) {
        selectStringItem(value, cmb);
        if(!getSelectedString(cmb).equals(value)) {
            cmb.setSelectedIndex(0);
        }
    }

    /**
     * Index 0 reads as "", so the placeholder matches an empty value.
     */
    private String getSelectedString(JComboBox cmb) {
        if(cmb.getSelectedIndex() == 0) {
            return "";
        }
        return cmb.getSelectedItem().toString();
    }

    /**
     * setSelectedItem on a non-editable combo ignores a value that is not in its list, so the
     * previous selection stays.
     */
    private void selectStringItem(String value, JComboBox cmb) {
        if(StringUtils.isNotBlank(value)) {
            cmb.setSelectedItem(value);
        } else {
            cmb.setSelectedIndex(0);
        }
    }

    /**
     * Loads one map entry into the six widgets; missing copy counts default to 1 normal and 2
     * contingency. A null suffix means the single entry.
     */
    private void carregarImpressora(String cnpjSerieSufix) {
        if(cnpjSerieSufix == null) {
            cnpjSerieSufix = "";
        }
        int copiasNormal = getIMPropertyInt(MTP_KEYS.IMPRESSORA_NORMAL_COPIAS + cnpjSerieSufix,1);
        int copiasCont = getIMPropertyInt(MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS + cnpjSerieSufix,2);
        spiCopiasNormal.setValue(copiasNormal);
        spiCopiasContingencia.setValue(copiasCont);
        selectStringItemForce(getIMPropertyString(MTP_KEYS.IMPRESSORA_NORMAL + cnpjSerieSufix), cmbImpNormal);
        selectStringItemForce(getIMPropertyString(MTP_KEYS.IMPRESSORA_NORMAL_BANDEJA + cnpjSerieSufix), cmbBandejaNormal);
        selectStringItemForce(getIMPropertyString(MTP_KEYS.IMPRESSORA_CONTINGENCIA + cnpjSerieSufix), cmbImpContingencia);
        selectStringItemForce(getIMPropertyString(MTP_KEYS.IMPRESSORA_CONTINGENCIA_BANDEJA + cnpjSerieSufix), cmbBandejaContingencia);
    }

    /**
     * Asks until the CNPJ passes UCpfCnpj.isValidCNPJ and the series is an integer 0..999 not yet
     * configured for that CNPJ. A null answer from obterInput ends the handler without changes.
     * The series is stored as parsed, so "007" becomes "7" in the key and counts as a duplicate of
     * "7".
     */
    protected void btnImpMultiplaNovaConfiguracaoActionPerformed(ActionEvent e) {
        UCpfCnpj ucnpj = null;
        boolean invalido = true;
        while (invalido) {
            String cnpj = PerifericoTrayIcon.obterInput("Informe o CNPJ", "");
            if (cnpj == null) {
                return;
            }
            if (!UCpfCnpj.isValidCNPJ(cnpj)) {
                PerifericoTrayIcon.exibirMensagem("O CNPJ informado é inválido.");
            } else {
                ucnpj = new UCpfCnpj(cnpj);
                invalido = false;
            }
        }
        invalido = true;
        int iserie = 0;
        while (invalido) {
            String serie = PerifericoTrayIcon.obterInput("Informe a Série", "");
            if (serie == null) {
                return;
            }
            try {
                iserie = Integer.parseInt(serie);
                // Out-of-range numbers and duplicates both show a message and ask for the series
                // again; the CNPJ already given is kept.
                if (iserie < 0 || iserie > 999) {
                    PerifericoTrayIcon.exibirMensagem("A série deve ser um número inteiro entre 0 e 999");
                } else if (cnpjSerieList.contains(ucnpj.getNoMask() + "_" + iserie)) {
                    PerifericoTrayIcon.exibirMensagem("A configuração para o CNPJ/Série informados já existe.");

                } else {
                    invalido = false;
                }
            } catch (NumberFormatException e2) {
                PerifericoTrayIcon.exibirMensagem("A Série informada é inválida. A série deve ser um número inteiro.");
            }
        }
        // The list entry goes in before the combo item. addItem on an empty combo selects the item
        // at once, and the item events that follow look up cnpjSerieList by index.
        cnpjSerieList.add(ucnpj.getNoMask() + "_" + iserie);
        cmbImpMultiplaCnpjSerieAddItem(ucnpj.getNoMask(), "" + iserie);
        // When other pairs exist, this saves the pair being left and loads the new one; its
        // missing entries give copies 1 and 2 and placeholders. A first pair was already selected
        // by addItem, and its SELECTED event saved the values then on screen under it.
        cmbImpMultiplaCnpjSerie.setSelectedIndex(cmbImpMultiplaCnpjSerie.getItemCount() - 1);
        // Refreshes the pair controls, which enables Remove now that a pair exists.
        toggleImpressoraMultipla(true);
    }

    private void cmbImpMultiplaCnpjSerieAddItem(String cnpj, String serie) {
        cmbImpMultiplaCnpjSerie.addItem(makeCmbImpMultiplaCnpjSerieItem(cnpj,serie));
    }

    /**
     * The label is the masked CNPJ followed by " - Série <serie>". validar rebuilds it from list
     * entries to match them with combo items.
     */
    private String makeCmbImpMultiplaCnpjSerieItem(String cnpj, String serie) {
        return UCpfCnpj.getWithMask(cnpj) + " - Série " + serie;
    }

    protected void rdbImpressoraUnicaActionPerformed(ActionEvent e) {
        toggleImpressoraMultipla(false);
    }

    protected void rdbImpressoraMultiplaActionPerformed(ActionEvent e) {
        toggleImpressoraMultipla(true);
    }

    /**
     * Removes the selected pair from the combo and the list at the same index. Its map entries
     * stay, but finalizar only copies entries for pairs still in the list.
     */
    protected void btnImpMultiplaRemoverActionPerformed(ActionEvent e) {
        int i = cmbImpMultiplaCnpjSerie.getSelectedIndex();
        // The combo changes first. When the removed item is selected, the model moves the
        // selection to a neighbour before deleting the item. The item events fired then still find
        // the old item in the combo, and its list entry at the same position, because the list has
        // not changed yet.
        cmbImpMultiplaCnpjSerie.removeItemAt(i);
        cnpjSerieList.remove(i);
        btnImpMultiplaRemover.setEnabled(cmbImpMultiplaCnpjSerie.getItemCount() > 0 && StringUtils.isNotBlank((String) cmbImpMultiplaCnpjSerie.getItemAt(0)));
    }

    /**
     * Adds the placeholder and the printer names from Impressora to both printer combos, seeds the
     * map with defaults, then adds the placeholder and seven MediaTray names to both tray combos.
     */
    private void carregarCombos() {
        cmbImpNormal.removeAllItems();
        cmbImpContingencia.removeAllItems();

        cmbImpNormal.addItem(SELECIONE);
        cmbImpContingencia.addItem(SELECIONE);
        String[] impressoras = Impressora.getNomesImpressoras();
        for (int i = 0; i < impressoras.length; i++) {
            cmbImpNormal.addItem(impressoras[i]);
            cmbImpContingencia.addItem(impressoras[i]);
        }
        // A null list is replaced with an empty one. Otherwise each entry that splits into exactly
        // two parts gets a combo item and default map entries.
        if(cnpjSerieList == null) {
            cnpjSerieList = new ArrayList<>();
        }else {
            for(String cnpjSerie : cnpjSerieList) {
                String[] split = cnpjSerie.split("_");
                if(split.length == 2) {
                    cmbImpMultiplaCnpjSerieAddItem(split[0],split[1]);
                    loadIMProperties("_" + cnpjSerie);
                }
            }
        }
        // Seeds the single entry "" with copies "1" and "2" and empty printer and tray values.
        loadIMProperties("");

        cmbBandejaNormal.removeAllItems();
        cmbBandejaContingencia.removeAllItems();

        cmbBandejaNormal.addItem(SELECIONE.toString());
        cmbBandejaContingencia.addItem(SELECIONE.toString());

        // The toString text of each MediaTray constant is what appears in the combo and is later
        // written to the config.
        cmbBandejaNormal.addItem(MediaTray.BOTTOM.toString());
        cmbBandejaContingencia.addItem(MediaTray.BOTTOM.toString());

        cmbBandejaNormal.addItem(MediaTray.MIDDLE.toString());
        cmbBandejaContingencia.addItem(MediaTray.MIDDLE.toString());

        cmbBandejaNormal.addItem(MediaTray.TOP.toString());
        cmbBandejaContingencia.addItem(MediaTray.TOP.toString());

        cmbBandejaNormal.addItem(MediaTray.SIDE.toString());
        cmbBandejaContingencia.addItem(MediaTray.SIDE.toString());

        cmbBandejaNormal.addItem(MediaTray.ENVELOPE.toString());
        cmbBandejaContingencia.addItem(MediaTray.ENVELOPE.toString());

        cmbBandejaNormal.addItem(MediaTray.LARGE_CAPACITY.toString());
        cmbBandejaContingencia.addItem(MediaTray.LARGE_CAPACITY.toString());

        cmbBandejaNormal.addItem(MediaTray.MANUAL.toString());
        cmbBandejaContingencia.addItem(MediaTray.MANUAL.toString());

    }

    private void loadIMProperty(String key) {
        loadIMProperty(key, "");
    }

    /**
     * Puts the default without condition, overwriting any value already under key; nothing is read
     * from a saved configuration here.
     */
    private void loadIMProperty(String key, String defaultValue) {
        impMultiplaConfig.put(key, defaultValue);
    }

    /**
     * Seeds the six keys for one suffix: copies "1" normal and "2" contingency, and "" for both
     * printers and both trays.
     */
    private void loadIMProperties(String cnpjSerieSuffix) {
        loadIMProperty(MTP_KEYS.IMPRESSORA_NORMAL_COPIAS + cnpjSerieSuffix,"1");
        loadIMProperty(MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS + cnpjSerieSuffix,"2");
        loadIMProperty(MTP_KEYS.IMPRESSORA_NORMAL + cnpjSerieSuffix);
        loadIMProperty(MTP_KEYS.IMPRESSORA_NORMAL_BANDEJA + cnpjSerieSuffix);
        loadIMProperty(MTP_KEYS.IMPRESSORA_CONTINGENCIA + cnpjSerieSuffix);
        loadIMProperty(MTP_KEYS.IMPRESSORA_CONTINGENCIA_BANDEJA + cnpjSerieSuffix);
    }

    /**
     * Starts in single mode with the widgets loaded from the single entry. A zero on either
     * spinner is read as automatic printing off, matching the zeros finalizar writes when the box
     * is cleared, and the spinners are then reset to 1 and 2. With the seeded defaults the
     * spinners hold 1 and 2, so the box ends up checked.
     */
    private void carregarCampos() {
        rdbImpressoraUnica.setSelected(true);
        toggleImpressoraMultipla(false);
        if (spiCopiasNormal.getValue().toString().equals("0") || spiCopiasContingencia.getValue().toString().equals("0")) {
            ckbImprimirDame.setSelected(false);
            spiCopiasNormal.setValue(1);
            spiCopiasContingencia.setValue(2);
        } else {
            ckbImprimirDame.setSelected(true);
        }
    }

    private void habilitarCampos() {
        // Reuses the checkbox handler to set every widget's enabled state from the current
        // checkbox value.
        ckbImprimirDameActionPerformed(null);
    }

    /**
     * Returns true at once when automatic printing is off. Otherwise the first problem found shows
     * a warning, focuses the field and returns false.
     */
    public boolean validar() {
        if (ckbImprimirDame.isSelected()) {
            // Applies only in single mode and only when both counts are zero; a zero for just one
            // type passes.
            if (rdbImpressoraUnica.isSelected() && spiCopiasNormal.getValue().toString().equals("0")
                    && spiCopiasContingencia.getValue().toString().equals("0")) {
                msgValidacao("Informe a quantidade de copias para ao menos um tipo de impressão, ou desmarque a opção de imprimir automaticamente");
                spiCopiasNormal.requestFocus();
                return false;
            }

            // Checks the widgets, which in multiple mode show the selected pair, so that pair is
            // checked here and skipped in the loop below.
            if (cmbImpNormal.getSelectedIndex() == 0) {
                msgValidacao("Informe a impressora de DANFE/DACTE normal");
                cmbImpNormal.requestFocus();
                return false;
            }
            
            if (cmbImpContingencia.getSelectedIndex() == 0) {
                msgValidacao("Informe a impressora de DANFE/DACTE em contingência");
                cmbImpContingencia.requestFocus();
                return false;
            }
            
            if(rdbImpressoraMultipla.isSelected()){
                if(cmbImpMultiplaCnpjSerie.getItemCount() <= 0 ) {
                    msgValidacao("Informe as configuracoes de impressão de para ao menos um CNPJ/Série");
                    cmbImpContingencia.requestFocus();
                    return false;
                }
                // Checks the stored printers of every other pair. A stored value can be null
                // (never saved) or the placeholder text (saved while on index 0), so both count as
                // missing. Trays are optional and are not checked.
                for(String cnpjSerie : cnpjSerieList) {
                    String[] split = cnpjSerie.split("_");
                    String impNormal = getIMPropertyString(MTP_KEYS.IMPRESSORA_NORMAL + "_" + cnpjSerie);
                    String cnpjSerieLabel = makeCmbImpMultiplaCnpjSerieItem(split[0], split[1]);
                    if(cmbImpMultiplaCnpjSerie.getSelectedItem().equals(cnpjSerieLabel)) {
                        continue;
                    }
                    if (SELECIONE.equals(impNormal) || StringUtils.isBlank(impNormal)) {
                        // Selecting the failing pair's label fires the item events, which save the
                        // current widgets and load that pair, so its empty field is on screen when
                        // focus moves there.
                        cmbImpMultiplaCnpjSerie.setSelectedItem(cnpjSerieLabel);
                        msgValidacao("Informe a impressora de DANFE/DACTE normal");
                        cmbImpNormal.requestFocus();
                        return false;
                    }
                    String impCont = getIMPropertyString(MTP_KEYS.IMPRESSORA_CONTINGENCIA + "_" + cnpjSerie);
                    if (SELECIONE.equals(impCont) || StringUtils.isBlank(impCont)) {
                        cmbImpMultiplaCnpjSerie.setSelectedItem(cnpjSerieLabel);
                        msgValidacao("Informe a impressora de DANFE/DACTE em contingência");
                        cmbImpContingencia.requestFocus();
                        return false;
                    }                    
                }
            }
        }
        
        return true;
    }

    /**
     * Hands this screen's values to MotorPerifericoConfigHandle. It expects validar to have
     * passed.
     */
    private void finalizar() {
        if (ckbImprimirDame.isSelected()) {
            // Cópias normal
            if(rdbImpressoraUnica.isSelected()) {
                // Single mode takes its values straight from the widgets, not from the map; a tray
                // left unchosen is written as the placeholder text.
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE, false);
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_NORMAL_COPIAS, spiCopiasNormal.getValue().toString());
                // Cópias cont
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS, spiCopiasContingencia.getValue().toString());
                // Impressora normal
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_NORMAL, cmbImpNormal.getSelectedItem().toString());
                // Bandeja normal
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_NORMAL_BANDEJA, cmbBandejaNormal.getSelectedItem().toString());
                // Impressora cont
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_CONTINGENCIA, cmbImpContingencia.getSelectedItem().toString());
                // Bandeja cont
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_CONTINGENCIA_BANDEJA, cmbBandejaContingencia.getSelectedItem().toString());
            } else {
                // The selected pair's edits are only in the widgets, because the map is updated on
                // selection change. So they are saved first, or the loop below would write stale
                // values for that pair.
                salvarIMPropertiesEmMemoria(cmbImpMultiplaCnpjSerie.getSelectedIndex());
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE, true);
                // The list holds every pair in combo order; each pair's six values follow under
                // its suffixed keys.
                MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE, cnpjSerieList);
                for(String cnpjSerie : cnpjSerieList) {
                    salvarCamposImpressao("_" + cnpjSerie);
                }
            }
        }else{
            // Printing off is recorded as zero copies for both types, with no printer names.
            MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE, false);
            //Cópias normal
            MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_NORMAL_COPIAS,0);
            //Cópias cont
            MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS,0);
        }
        //Pasta PDF
        MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.PASTA_DAME, rdbtnSimNestaPasta.isSelected() ? textPastaPdf.getText() : "");
        // The instance prints only when printing automatically; the PDF copies have their own key.
        MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, ckbImprimirDame.isSelected());
        MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS, rdbtnSimNestaPasta.isSelected());
    }

    /**
     * Copies one pair's six values from the map to MotorPerifericoConfigHandle as strings; map.get
     * gives null for a key never stored.
     */
    private void salvarCamposImpressao(String cnpjSerieSuffix) {
        // Cópias normal
        salvarIMProperty(MTP_KEYS.IMPRESSORA_NORMAL_COPIAS + cnpjSerieSuffix);
       
        // Cópias cont
        salvarIMProperty(MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS + cnpjSerieSuffix);
        
        // Impressora normal
        salvarIMProperty(MTP_KEYS.IMPRESSORA_NORMAL + cnpjSerieSuffix);
        
        // Bandeja normal
        salvarIMProperty(MTP_KEYS.IMPRESSORA_NORMAL_BANDEJA + cnpjSerieSuffix);
        
        // Impressora cont
        salvarIMProperty(MTP_KEYS.IMPRESSORA_CONTINGENCIA + cnpjSerieSuffix);

        // Bandeja cont
        salvarIMProperty(MTP_KEYS.IMPRESSORA_CONTINGENCIA_BANDEJA + cnpjSerieSuffix);
    }
    
    private void msgValidacao(String msg) {
        // showMessageDialog is modal, so validar goes on to request focus only after the user
        // closes the warning.
        JOptionPane.showMessageDialog(this, msg, "Dado inválido", JOptionPane.WARNING_MESSAGE);
    }

    private void salvarIMProperty(String key) {
        // Passes the raw map value, so a pair entry saved while a combo sat on index 0 is written
        // as the placeholder text.
        MotorPerifericoConfigHandle.addPropriedadeString(key, impMultiplaConfig.get(key));
    }
}
