/*
 * Shows an editable tree of domain objects with add, remove and edit buttons, and leaves creating,
 * linking and renaming those objects to subclasses. The panel is its own TreeModel. Each model
 * call goes to an inner DefaultTreeModel, except valueForPathChanged, which is intercepted so an
 * edit updates the domain object instead of replacing it with the edited text. Editing is off by
 * default: the add and edit buttons switch it on for one cell, and the CellEditorListener
 * callbacks switch it off when that edit ends. Nodes whose user object equals getObjetoRaiz are
 * never linked, unlinked or renamed.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class EditavelTree extends JPanel implements CellEditorListener, TreeModel
{
    
    private static final long serialVersionUID = 1L;
    private JScrollPane scrollTree = null;
    private JTree tree = null;
    private JPanel painelControles = null;
    private JButton btnAdd = null;
    private JButton btnRem = null;
    private JButton btnEdt = null;
    /**
     * Holds the actual nodes; every TreeModel method of this panel forwards to it, so it must
     * exist before the JTree is built on this panel.
     */
    private DefaultTreeModel treeModel;

    /**
     * Construction reaches getObjetoRaiz through initialize before any subclass field initializer
     * or constructor body has run, so that method must not depend on subclass state.
     */
    public EditavelTree()
    {
        super();
        initialize();
    }
    
    public void addTreeSelectionListener(TreeSelectionListener t)
    {
        tree.addTreeSelectionListener(t);
    }

    private void initialize()
    {
        this.setLayout(new BorderLayout());
        this.add(getScrollTree(), BorderLayout.CENTER);
        this.add(getPainelControles(), BorderLayout.SOUTH);
        this.setPreferredSize(new Dimension(200, 200));
        painelControles.setBorder(BorderFactory.createEtchedBorder());
    }
    
    /**
     * Either way an edit has ended: editing is switched off so clicks and keys cannot start a new
     * one until a button does. Focus returns to the edit button after a cancel and to the add
     * button after a commit.
     */
    @Override
    public void editingCanceled(ChangeEvent event)
    {
        tree.setEditable(false);
        btnEdt.requestFocus();
    }

    @Override
    public void editingStopped(ChangeEvent event)
    {
        tree.setEditable(false);
        btnAdd.requestFocus();
    }

    private JScrollPane getScrollTree()
    {
        if (scrollTree == null)
        {
            scrollTree = new JScrollPane();
            scrollTree.setViewportView(getTree());
        }
        return scrollTree;
    }

    private JTree getTree()
    {
        if (tree == null)
        {
            // The root node wraps getObjetoRaiz, and the add, remove and rename checks compare
            // node user objects against it with equals.
            treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(getObjetoRaiz()));
            // The tree is built on this panel rather than on treeModel, so every committed edit
            // passes through valueForPathChanged below.
            tree = new JTree(this);
            // Editing is switched on only long enough for the tree to have a cell editor to
            // register this panel on. It is then switched off so that editing starts only from the
            // buttons.
            tree.setEditable(true);
            tree.getCellEditor().addCellEditorListener(this);
            tree.setEditable(false);
            tree.setDragEnabled(true);
        }
        return tree;
    }

    private JPanel getPainelControles()
    {
        if (painelControles == null)
        {
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setHgap(0);
            flowLayout.setVgap(0);
            painelControles = new JPanel();
            painelControles.setLayout(flowLayout);
            painelControles.add(getBtnAdd(), null);
            painelControles.add(getBtnRem(), null);
            painelControles.add(getBtnEdt(), null);
        }
        return painelControles;
    }

    private JButton getBtnAdd()
    {
        if (btnAdd == null)
        {
            btnAdd = new JButton();
            btnAdd.setText("+");
            btnAdd.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // With no selection the new node goes under the root, otherwise under the
                    // selected node. For example, with B selected, "+" appends a new last child of
                    // B and links B's object to the new one; with nothing selected the node is
                    // added under the root with no link.
                    Object userObject = criarNovoObjetoValor();
                    DefaultMutableTreeNode pai = null;
                    TreePath parentPath = tree.getSelectionPath();
                    if (parentPath == null)
                        pai = (DefaultMutableTreeNode) tree.getModel().getRoot();
                    else
                        pai = (DefaultMutableTreeNode) parentPath.getLastPathComponent();
                    // Eu não posso salvar um objeto ligado à raiz
                    if (!pai.getUserObject().equals(getObjetoRaiz()))
                        vincularObjetos(pai.getUserObject(), userObject);
                    // Cria filho (no novo) e insere ele no modelo
                    DefaultMutableTreeNode filho = new DefaultMutableTreeNode(userObject);
                    // Inserting through the model at index getChildCount appends the node as the
                    // last child and fires the event that makes the tree redraw.
                    treeModel.insertNodeInto(filho, pai, pai.getChildCount());
                    if (!pai.getUserObject().equals(getObjetoRaiz()))
                        ;
                    // Exibe e entra em modo de edição
                    tree.setEditable(true);
                    // Built after insertion from the node's ancestors; the path is then scrolled
                    // to, selected and opened in the editor so the name can be typed at once.
                    TreePath pathFilho = new TreePath(filho.getPath());
                    tree.scrollPathToVisible(pathFilho);
                    tree.setSelectionPath(pathFilho);
                    tree.startEditingAtPath(pathFilho);
                }
            });
        }
        return btnAdd;
    }

    private JButton getBtnRem()
    {
        if (btnRem == null)
        {
            btnRem = new JButton();
            btnRem.setText("-");
            btnRem.addActionListener(new ActionListener()
            {
    
                public void actionPerformed(ActionEvent e)
                {
                    // Any open edit is cancelled first so the editor is not left on a node that is
                    // about to disappear.
                    tree.cancelEditing();
                    tree.setEditable(false);
                    TreePath path = tree.getSelectionPath();
                    if (path == null)
                        return;
                    // The root node is never removed, since its user object equals getObjetoRaiz.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    // Eu não posso remover o objeto ligado à raiz
                    if (!node.getUserObject().equals(getObjetoRaiz()))
                    {
                        // Volta para o nó pai neste momento
                        TreePath parentPath = new TreePath(node.getPath()).getParentPath();
                        // The parent path was taken before this call because afterwards the node
                        // has no parent. Its descendants leave with it, and only the link between
                        // the parent and this node is undone.
                        treeModel.removeNodeFromParent(node);
                        tree.scrollPathToVisible(parentPath);
                        tree.setSelectionPath(parentPath);
                        // Unlinking is skipped when the parent is the root, matching the add
                        // button, which never links children of the root.
                        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parentPath.getLastPathComponent();
                        // Eu não posso remover objeto ligado à raiz
                        if (!parentNode.getUserObject().equals(getObjetoRaiz()))
                        {
                            desvincularObjetos(parentNode.getUserObject(), node.getUserObject());
                        }
                    }
                }
            });
        }
        return btnRem;
    }

    private JButton getBtnEdt()
    {
        if (btnEdt == null)
        {
            btnEdt = new JButton();
            btnEdt.setText("#");
            btnEdt.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancels any open edit and starts a new one on the selected node; without a
                    // selection nothing happens.
                    tree.cancelEditing();
                    TreePath path = tree.getSelectionPath();
                    if (path == null)
                        return;
                    tree.setEditable(true);
                    tree.startEditingAtPath(path);
                }
            });
        }
        return btnEdt;
    }
    
    /********************
     * CRIA OS PONTOS DE EXTENSÃO
     ********************/
    
    protected abstract Object criarNovoObjetoValor();

    /**
     * Called by the add button before the node enters the model, and only when the parent is not
     * the root.
     */
    protected abstract void vincularObjetos(Object objetoPai, Object objetoFilho);

    /**
     * Called by the remove button after the node has left the model, and only when its parent is
     * not the root.
     */
    protected abstract void desvincularObjetos(Object objetoPai, Object objetoFilho);

    // Método chamado na alteração do valor do nó
    protected abstract void atualizarObjetoNodo(Object objeto, Object novoValor);

    /**
     * Compared with equals against node user objects to recognise the root; it is also called
     * during construction.
     */
    protected abstract Object getObjetoRaiz();

    /**
     * Returns the user object of the selected node, or null when nothing is selected.
     */
    public Object getValor()
    {
        if (tree.getSelectionPath() != null)
            return ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
        else
            return null;
    }
    
    /**
     * Collects the user objects of all nodes except the root in depth-first preorder. For a root
     * with children A (which has child A1) and B, the list is A, A1, B.
     */
    public List<Object> getObjetos()
    {
        List<Object> lista = new ArrayList<Object>();
        DefaultMutableTreeNode nodeRoot = (DefaultMutableTreeNode) treeModel.getRoot();
        preencherListaItens(nodeRoot, lista);
        return lista;
    }

    /**
     * Returns only the root's direct children; in the same example, A and B.
     */
    public List<Object> getObjetosRaiz()
    {
        // Obtem a raiz
        DefaultMutableTreeNode nodeRoot = (DefaultMutableTreeNode) treeModel.getRoot();
        // Obtem os filhos da raiz
        List<Object> itens = new ArrayList<Object>();
        Enumeration e = nodeRoot.children();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
            itens.add(tn.getUserObject());
        }
        return itens;
    }

    /**
     * Each child is added before its own children are visited, which gives the preorder; the
     * starting node itself is never added.
     */
    private void preencherListaItens(DefaultMutableTreeNode nodeRoot, List<Object> itens)
    {
        Enumeration e = nodeRoot.children();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
            itens.add(tn.getUserObject());
            preencherListaItens(tn, itens);
        }
    }

    /******
     ****** TREEMODEL ****
     *****************/
    public void addTreeModelListener(TreeModelListener listener)
    {
        // Listeners, including the JTree's own, sit on the inner model, so its insert, remove and
        // change events reach the tree.
        treeModel.addTreeModelListener(listener);
    }

    public Object getChild(Object parent, int index)
    {
        return treeModel.getChild(parent, index);
    }

    public int getChildCount(Object parent)
    {
        return treeModel.getChildCount(parent);
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        return treeModel.getIndexOfChild(parent, child);
    }

    public Object getRoot()
    {
        return treeModel.getRoot();

    }

    public boolean isLeaf(Object node)
    {
        return treeModel.isLeaf(node);
    }

    public void removeTreeModelListener(TreeModelListener listener)
    {
        treeModel.removeTreeModelListener(listener);
    }

    /**
     * Called when an edit is committed. The last path component is the edited node, and newValue
     * goes to atualizarObjetoNodo to update the domain object.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        DefaultMutableTreeNode nodeAtual = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount() - 1);
        // Eu não posso renomear objetos ligado à raiz
        if (!nodeAtual.getUserObject().equals(getObjetoRaiz()))
        {
            atualizarObjetoNodo(nodeAtual.getUserObject(), newValue);
            // Passes the node's existing user object rather than newValue, so the node keeps the
            // domain object and the model only fires a change that repaints its text.
            treeModel.valueForPathChanged(path, nodeAtual.getUserObject());
        }
    }
}
