/*
 * Runs the application's system tray icon through a single frame instance. When the platform
 * supports a tray, it builds a popup menu with a configuration entry, one emission-mode submenu
 * per document model (CTe, NFe, NFC-e), Cancelamento, Inutilização and exit entries, and then
 * starts a daemon thread that consumes a notification queue. Each submenu's check items are wired
 * to one ContingenciaListener per model and preselected from the stored active emission type.
 * Processing, connectivity, single-instance and queue callbacks become tray balloons, and queue
 * notifications can also swap the icon between its online and offline images. Static helpers wrap
 * JOptionPane dialogs.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.controle.ConectividadeListener;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;
import br.com.zenmeren.me.controle.PerifericoSingleInstance;
import br.com.zenmeren.me.controle.ProcessamentoListener;
import br.com.zenmeren.me.entidade.ENotificacao;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import rachel.ResMan;

public class PerifericoTrayIcon extends JFrame implements 
	ProcessamentoListener,PerifericoSingleInstance.PerifericoSingleInstanceNotifier, 
	ConectividadeListener, ConsumidorListener {
	
	private static final Logger LOG = Logger.getLogger(PerifericoTrayIcon.class);
	/**
	 * Shared default configuration: the constructor reads it to preselect emission modes, and the
	 * callbacks read it to decide whether to show balloons.
	 */
	private static MTPConfig mtpconfig = MTPConfig.getInstancePadrao();
	

    /**
     * Created lazily by getInstance; because the constructor is private, every caller gets the
     * instance through that method.
     */
    private static PerifericoTrayIcon instance;
    

    
    public static final int ENABLE_ITEM = 0;
    public static final int BOLD_ITEM = 1; 
    public static final int CHECK_ITEM = 2; 

    
    private ConsumidorNotificante consumidorNotificacoes;
    protected JCheckBox   m_SwingMenu;
    protected JCheckBox   m_UseChinese;

    protected JButton     m_ExitButton;
    protected JButton     m_HideButton;
    protected JButton     m_AboutButton;
	/**
	 * Null when the system tray is unsupported; every method that shows a balloon calls it
	 * directly, so those callbacks presume the tray branch of the constructor ran.
	 */
	private TrayIcon trayIcon = null;
	/**
	 * Swapped by novaMensagem when a notification carries a new connection status; the offline
	 * image is the one shown at start.
	 */
	private Image logoOnline;
	private Image logoOffline;
	
    /**
     * One listener per document model, each built with the popup, the config key for that model's
     * active emission type and a default mode.
     */
    private ContingenciaListener clCTe;
    private ContingenciaListener clNFe;
    private ContingenciaListener clNFCe;
	
	/**
	 * Final, so both constructor branches must assign it exactly once; it is null when there is no
	 * tray.
	 */
	private final PopupMenu popup;
	private MenuItem mniConfigurar;
	
	private PopupMenu mniTipoEmissaoNFe;  
	private PopupMenu mniTipoEmissaoNFCE;
	private PopupMenu mniTipoEmissaoCTe;

	private MenuItem mniCanc;
	private MenuItem mniInut;
	
	private MenuItem mniSair;
	
	/**
	 * Synchronized so concurrent first calls create only one instance; an AWTException from the
	 * constructor reaches the caller and leaves instance null, so the next call tries again.
	 */
	public static synchronized PerifericoTrayIcon getInstance() throws AWTException{
		if(instance == null){
			instance = new PerifericoTrayIcon();
		}
		
		return instance;
	}
	
	/**
	 * Maps each menu choice to a TIPO_EMISSAO plus the config keys for its contingency
	 * justification and start timestamp; the NFe/CTe entries share one key pair and the two NFC-e
	 * entries share another.
	 */
	public static enum MNI_TIPO_EMISSAO{		
	    Normal(TIPO_EMISSAO.SEFAZ_NORMAL, MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA,MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO),	    
		FS(TIPO_EMISSAO.FS, MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA,MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO),	    
		FSDA(TIPO_EMISSAO.FSDA, MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA,MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO),	    
		DPEC(TIPO_EMISSAO.EPC, MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA,MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO),
		Normal_NFCE(TIPO_EMISSAO.SEFAZ_NORMAL, MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_NFCE,MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO_NFCE),
		OFFLINE(TIPO_EMISSAO.OFF_NFCE, MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_NFCE,MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO_NFCE);
		
		private final TIPO_EMISSAO tpEmis;
		private final MEConfig.ME_KEYS key_justificativa;
		private final MEConfig.ME_KEYS key_timestamp_inicio;
		
		MNI_TIPO_EMISSAO(TIPO_EMISSAO tpEmis, MEConfig.ME_KEYS key_justificativa, MEConfig.ME_KEYS key_timestamp_inicio){
			this.tpEmis = tpEmis;
			this.key_justificativa = key_justificativa;
			this.key_timestamp_inicio = key_timestamp_inicio;
		}
		
		public TIPO_EMISSAO getTpEmis() {
			return tpEmis;
		}		
		
		public MEConfig.ME_KEYS getKeyJustContingencia() {
			return key_justificativa;
		}
		public MEConfig.ME_KEYS getKeyTimestampContingencia() {
			return key_timestamp_inicio;
		}
		
		/**
		 * Linear search in declaration order that returns the first constant holding the given
		 * type, or null if none does; Normal and Normal_NFCE both hold SEFAZ_NORMAL, so
		 * from(SEFAZ_NORMAL) always yields Normal.
		 */
		public static MNI_TIPO_EMISSAO from(TIPO_EMISSAO tpEmis){
			MNI_TIPO_EMISSAO[] values = values();
			for(MNI_TIPO_EMISSAO mni: values){
				if(mni.tpEmis == tpEmis){
					return mni;
				}
			}
			return null;
		}
		
		/**
		 * Menu label: only the two NFC-e constants get custom text, and the rest show their
		 * constant name, e.g. FSDA is labelled "FSDA".
		 */
		public String toString() {
			switch (this) {
			case Normal_NFCE:
				return "Normal NFC-e";
			
			case OFFLINE:
				return "Offline NFC-e";	
				
			default:
				return super.toString();
			}
		}
	}	

	
	private PerifericoTrayIcon() throws AWTException {
		super("DFE-Connect - Configuração do ambiente periférico.");
		// Without tray support only popup is set, so the frame exists with no menu, icon,
		// listeners or queue consumer.
		if (SystemTray.isSupported()) {

			final SystemTray tray = SystemTray.getSystemTray();
			
			logoOnline = loadImage("logo-esales-oobj-16px.gif");
			logoOffline = loadImage("logo-esales-oobj-16px-offline.gif");
			
			popup = new PopupMenu();

			mniConfigurar = new MenuItem("Configurar");
			mniConfigurar.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
			// This same listener instance also handles the tray icon's own action event further
			// down, so activating the icon opens the configuration panel just like the menu entry.
			RestoreListener configurarListener = new RestoreListener(); 
			mniConfigurar.addActionListener(configurarListener);
			this.getPopup().add(mniConfigurar);
			
			this.getPopup().addSeparator();
			
			
			
			mniTipoEmissaoCTe = new PopupMenu("Modo de Emissão CTe"); 
			// Each model follows the same steps: create its submenu and listener, convert the
			// stored integer into a TIPO_EMISSAO for that model, then add one check item per
			// offered mode. CTe offers only Normal and FSDA.
			clCTe = new ContingenciaListener(getPopup(), MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE, MNI_TIPO_EMISSAO.Normal);
			TIPO_EMISSAO tpConfigCTe = TIPO_EMISSAO.fromValue(mtpconfig.getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE), MODELO_ME.CTE);
			newMniTipoEmissao(MNI_TIPO_EMISSAO.Normal, mniTipoEmissaoCTe, getClCTe(), tpConfigCTe);
			newMniTipoEmissao(MNI_TIPO_EMISSAO.FSDA, mniTipoEmissaoCTe, getClCTe(), tpConfigCTe);			
			
			
			
			
			mniTipoEmissaoNFe = new PopupMenu("Modo de Emissão NFe"); 
			clNFe = new ContingenciaListener(getPopup(), MOTOR_KEYS.TIPO_EMISSAO_ATIVO, MNI_TIPO_EMISSAO.Normal);
			
			TIPO_EMISSAO tpConfig = TIPO_EMISSAO.fromValue(mtpconfig.getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO), MODELO_ME.NFE);
			newMniTipoEmissao(MNI_TIPO_EMISSAO.Normal, mniTipoEmissaoNFe, getClNFe(), tpConfig);
			// NFe offers FS in addition to the two modes offered for CTe.
			newMniTipoEmissao(MNI_TIPO_EMISSAO.FS, mniTipoEmissaoNFe, getClNFe(), tpConfig);
			newMniTipoEmissao(MNI_TIPO_EMISSAO.FSDA, mniTipoEmissaoNFe, getClNFe(), tpConfig);
			

            
            
            mniTipoEmissaoNFCE = new PopupMenu("Modo de Emissão NFCe");
            // NFC-e uses its own constants, with Normal_NFCE as the default, and these carry the
            // NFC-e justification and timestamp keys.
            clNFCe = new ContingenciaListener(getPopup(), MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE, MNI_TIPO_EMISSAO.Normal_NFCE);
    
            TIPO_EMISSAO tpConfigNFCE = TIPO_EMISSAO.fromValue(mtpconfig.getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE), MODELO_ME.NFCE);
            newMniTipoEmissao(MNI_TIPO_EMISSAO.Normal_NFCE, mniTipoEmissaoNFCE, getClNFCe(), tpConfigNFCE);
            newMniTipoEmissao(MNI_TIPO_EMISSAO.OFFLINE, mniTipoEmissaoNFCE, getClNFCe(), tpConfigNFCE);

			
			// With automatic contingency enabled, the user is only shown a modal notice, which
			// holds up construction until it is closed. Otherwise each listener checks its
			// normal-mode selection. Both happen before the submenus are attached to the popup.
			if(mtpconfig.getBoolean(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE)){
				String message = "O acionamento automático de contingência de NFC-e está ativado.\n" +
						         "Contingência será acionada automaticamente caso ocorra falha de comunicação com o Motor Central.";
				exibirMensagem(message);				
			}else{

                getClCTe().verificarEmissaoNormalSelecionada();
                getClNFe().verificarEmissaoNormalSelecionada();
                getClNFCe().verificarEmissaoNormalSelecionada();
            }
			
			// Submenus are attached only after all their items exist, in CTe, NFe, NFC-e order,
			// each followed by a separator.
			getPopup().add(mniTipoEmissaoCTe);
			
			getPopup().addSeparator();
			
			getPopup().add(mniTipoEmissaoNFe);
			
			getPopup().addSeparator();
			
			getPopup().add(mniTipoEmissaoNFCE);
			
			getPopup().addSeparator();			
			
			mniCanc = new MenuItem("Cancelamento");
			mniCanc.addActionListener(new CancelamentoListener());
			popup.add(mniCanc);
			mniInut = new MenuItem("Inutilização");
			mniInut.addActionListener(new InutilizacaoListener());
			getPopup().add(mniInut);
			
			getPopup().addSeparator();
			
			mniSair = new MenuItem("Sair");
			mniSair.addActionListener(new ExitListener());
			getPopup().add(mniSair);

			// The icon starts with the offline image and a connecting tooltip; novaMensagem
			// replaces both once a status arrives.
			trayIcon = new TrayIcon(logoOffline,"DFE-Connect - Motor Periférico - Conectando...", getPopup());

			trayIcon.addActionListener(configurarListener);

			// Adding to the tray can throw AWTException, which leaves the constructor before the
			// queue consumer is started.
			tray.add(trayIcon);
			trayIcon.displayMessage("Informação", "O DFE-Connect está pronto para processar os documentos.",
					TrayIcon.MessageType.INFO);
			
			// The queue is prepared before the consumer is built, and this object is passed as the
			// consumer's listener for the notification queue.
			InicializacaoFila.garantirInicializacaoFila();
			consumidorNotificacoes = new ConsumidorNotificanteBuilder("oobj_nfe_notificacao", null, this).build();
			Thread t = new Thread(consumidorNotificacoes, "notificacoes");
			// Daemon, so this consumer thread does not by itself keep the JVM running.
			t.setDaemon(true);
			t.start();
			
			
		} else {
			
			popup = null;
			
		}
	}
	
	/**
	 * Adds one check item labelled with tp's toString, using the type's description as its action
	 * command, and registers it with the listener. The item is ticked only when tpConfig is the
	 * same constant as tp's type, so a stored value matching no offered mode leaves every item in
	 * that submenu unticked.
	 */
	private void newMniTipoEmissao(MNI_TIPO_EMISSAO tp, PopupMenu popup, 
			ContingenciaListener cl, TIPO_EMISSAO tpConfig){
		CheckboxMenuItem mni = new CheckboxMenuItem(tp.toString());
		mni.setActionCommand(tp.getTpEmis().getDescricao());
		popup.add(mni);
		cl.listenTo(mni);
		if(tpConfig == tp.getTpEmis()){
			mni.setState(true);
		}
	}
	
	public void notificarExisteInstanciaExecutando(){
		this.trayIcon.displayMessage("Informação", "O DFE-Connect já está em execução!", TrayIcon.MessageType.INFO);
	}
	
	/**
	 * Resolves the name under resources/images through ResMan and returns the AWT image of the
	 * resulting icon.
	 */
	public static Image loadImage(final String fileName) {
		return ResMan.getIcon("resources/images/" + fileName).getImage();
	}


	/**
	 * Runs the main finalizer first, then terminates the JVM with status 0; nothing after
	 * System.exit runs.
	 */
	public void doExit() {
		MotorPerifericoMain.finalizar();
		System.exit(0);
	}
	class ExitListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			// Modal confirmation with no parent frame; any answer other than YES, including
			// closing the dialog, leaves the application running.
			int confirm = JOptionPane.showConfirmDialog(null, 
					"Tem certeza que deseja sair?\nOs documentos fiscais eletrônicos não serão mais processadas até que o DFE-Connect seja reiniciado!", 
					"Confirmação", 
					JOptionPane.YES_NO_OPTION);
			
			if (confirm == JOptionPane.YES_OPTION) {
				doExit();
			}
			
		}
	}
	class RestoreListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {

			MotorPerifericoGui.mostrarPainelConfiguracao();

		}
	}	
	static class CancelamentoListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			MotorPerifericoGui.mostrarPainelCancelamento();
		}
	}
	
	class InutilizacaoListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			MotorPerifericoGui.mostrarPainelInutilizacao();
		}
	}	

	public static void exibirMensagem(String msg){
		JOptionPane.showMessageDialog(null, msg,"Aviso",JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Returns the typed text, or null if the user cancels; the text field starts filled with
	 * valorInicial.
	 */
	public static String obterInput(String msg, String valorInicial){
		return (String) JOptionPane.showInputDialog(null, msg, "Informe", JOptionPane.INFORMATION_MESSAGE, null, null, valorInicial);
	}
	
	public static String obterInput(String titulo, String msg, String valorInicial){
		return (String) JOptionPane.showInputDialog(null, msg, titulo, JOptionPane.INFORMATION_MESSAGE, null, null, valorInicial);
	}
	
	/**
	 * Shows the CNPJ input dialog on its own and prints the answer, which is null if cancelled.
	 */
	public static void main(String[] args) {
		String cnpj = obterInput("Informe o CNPJ de um estabelecimento que emitirá NF-e/CT-e/NFC-e: ", "123");
		System.out.println(cnpj);
	}
	
    public void mostrar() {
        MotorPerifericoGui.mostrarPainelConfiguracao();
    }	

	public class TestMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// Opens the configuration panel only when the left button is pressed as part of a
			// double click.
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				if (e.getClickCount() == 2)
					MotorPerifericoGui.mostrarPainelConfiguracao();
			}
		}
	}

	/**
	 * Shows a warning balloon for the failed batch only when end-of-processing notices are enabled
	 * in the configuration.
	 */
	public synchronized void loteNaoProcessado(String id, Mensagem msg) {
    	
    	if(mtpconfig.getBoolean(MTPConfig.MTP_KEYS.NOTIFICAR_FIM_PROCESSAMENTO)){
    		this.trayIcon.displayMessage("Fim do Processamento", "Ocorreu uma falha no processamento do lote "+id, TrayIcon.MessageType.WARNING);    		
    	}
    }

    public synchronized void processamentoIniciado(String id) {
    	
    }

	

	public void outraInstanciaIniciada() {
		LOG.warn("Tentaram subir outra instancia.");
		this.trayIcon.displayMessage("Atenção", "O Módulo Periférico já está iniciado!", TrayIcon.MessageType.WARNING);
	}
	
	/**
	 * Shows one balloon per known status, and only if connectivity-change notices are enabled; any
	 * other status shows nothing. Unlike novaMensagem, this leaves the icon image and tooltip
	 * untouched.
	 */
	public void statusChange(MonitorConectividadeDaemon.STATUS_CONEXAO statusAntigo,
			MonitorConectividadeDaemon.STATUS_CONEXAO novoStatus) {
    	
    	if(mtpconfig.getBoolean(MTPConfig.MTP_KEYS.NOTIFICAR_MUCANCA_CONECTIVIDADE)){
    		if(novoStatus == MonitorConectividadeDaemon.STATUS_CONEXAO.FALHA_CONEXAO_MOM){
    			this.trayIcon.displayMessage("Falha de Conexão", "Não foi possível se conectar ao Módulo Central!", TrayIcon.MessageType.WARNING);
    		}else if(novoStatus == MonitorConectividadeDaemon.STATUS_CONEXAO.INTERNET_FORA){
    			this.trayIcon.displayMessage("Falha de Conexão", "A conexão com a internet parece estar indisponível!", TrayIcon.MessageType.WARNING);
    		}else if(novoStatus == MonitorConectividadeDaemon.STATUS_CONEXAO.CONEXAO_OK){
    			this.trayIcon.displayMessage("Conectado", "A conexão com o Módulo Central foi estabelecida!", TrayIcon.MessageType.INFO);
    		}
    	}
		
	}	

	/**
	 * Reads an ENotificacao XML from a JMS text message and shows it on the tray. XStream starts
	 * with all types denied, then allows null, primitives, String, Date and the br.com.zenmeren.me
	 * package tree.
	 */
	public boolean novaMensagem(String fila, Message mensagem){
		
		try {
			// A new XStream with these permissions is configured for every incoming message.
			XStream xStream = new XStream();
			xStream.addPermission(NoTypePermission.NONE);
			xStream.addPermission(NullPermission.NULL);
			xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xStream.allowTypes(new Class[] {String.class, java.util.Date.class});
			xStream.allowTypesByWildcard(new String[] {"br.com.zenmeren.me.**"});
			// Only a JMSException from reading the text is caught and logged; other exceptions,
			// such as from a non-text message or XML that fails to deserialize, propagate to the
			// caller.
			TextMessage msg = (TextMessage) mensagem;
			String strMessage = msg.getText();
			ENotificacao enot = (ENotificacao) xStream.fromXML(strMessage);
			
			// A level outside the three listed cases keeps NONE, so the balloon shows without a
			// type icon.
			TrayIcon.MessageType type = TrayIcon.MessageType.NONE;
			switch (enot.getNivel()) {
			case ALERTA: type = TrayIcon.MessageType.WARNING; break;
			case ERRO: type = TrayIcon.MessageType.ERROR; break;
			case INFORMACAO: type = TrayIcon.MessageType.INFO; break;
			}
			
			// Icon and tooltip change only when the notification carries a status, but the balloon
			// below is shown either way.
			if(enot.getNovoStatus() != null){
				switch(enot.getNovoStatus()){
				case CONEXAO_OK:{ 
					this.trayIcon.setToolTip("DFE-Connect - Conectado.");
					this.trayIcon.setImage(logoOnline);
					break;
				}
				case FALHA_CONEXAO_MOM:{
					this.trayIcon.setToolTip("DFE-Connect - conectado à internet, mas sem conexao com o servidor central.");
					this.trayIcon.setImage(logoOffline);
					break;
				}
				case INTERNET_FORA:{
					this.trayIcon.setToolTip("DFE-Connect - SEM CONEXÃO COM A INTERNET!");
					this.trayIcon.setImage(logoOffline);
					break;
				}
				}
			}
			
			this.trayIcon.displayMessage(enot.getTitulo(), enot.getMensagem(), type);
		}catch (JMSException e) {
			LOG.warn("Erro ao ler notificacao: "+e.getMessage(),e);
		}

		// True is returned both on success and after a logged JMSException.
		return true;
	}

    public ContingenciaListener getClCTe() {
        return clCTe;
    }

    public ContingenciaListener getClNFe() {
        return clNFe;
    }

    public ContingenciaListener getClNFCe() {
        return clNFCe;
    }

    public PopupMenu getPopup() {
        return popup;
    }
    
    public PopupMenu[] getMenusContingencia() {
    	return new PopupMenu[] {mniTipoEmissaoNFCE};
    }
    
    
}
