/*
 * Shows the user tied to the panic event and offers a popup to pick one of the installation's
 * users, none, or a jump to the user configuration screen. When no users exist, a confirmation
 * dialog asks instead, and confirming it opens the same configuration screen through
 * onAlertaClick. A menu choice is written into the installation's Diversos, then the block is
 * refreshed through the adapter and a sync is started. The dialog is shown under a fixed fragment
 * tag, which the constructor uses to find a dialog that is already shown and rebind its callback
 * to the new instance.
 */
package torlelor.viawebmobile.gui.configpanico;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.configusuario.ConfigUsuariosActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;

// Usuario do Evento de Panico:
// Exibe o usuario configurado, ou que nenhum esta configurado
class PanicoUsuarioBloco extends NomeAjudaBloco implements PopupMenu.OnMenuItemClickListener, AlertaDialog.AlertaCallback
{
	public static final String ID="PanicoUsuarioBloco";
	// Menu dinamico que exibe a lista de usuarios configurados
	private PopupMenu popupMenu;
	// Dialog para que o software pergunte ao usuario se deseja configurar usuarios (nenhum configurado ainda)
	private AlertaDialog alertaDialog;

	PanicoUsuarioBloco(BaseInstallActivity activity)
	{
		super(activity,20,activity.getString(R.string.Usuario_do_evento_de_panico));

		// A dialog fragment shown earlier under this tag can outlive the block that opened it, for
		// example across activity recreation, so its callback is pointed at this instance.
		alertaDialog=(AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("PanicoUsuarioBloco.userAlerta");
		if (alertaDialog!=null) alertaDialog.setCallback(this);

		refreshBloco();

		// Bloco desabilitado: nao permite configuracao
		enabled=false;
	}

	@Override
	protected String getID() { return ID; }

	@Override
	public boolean refreshBloco()
	{
		BaseInstallActivity activity=(BaseInstallActivity) weakActivity.get();
		if (activity==null) return false;
		boolean mudou=false;

		String textoUsuario=null;
		Integer panicoUsuario=(activity.install.diversos!=null)?activity.install.diversos.getPanicoUsuario():null;
		if (panicoUsuario!=null)
		{
			// A stored user number with no matching entry, or an entry without a name, falls back
			// to the Usuario_X text with the number.
			UsuarioData usuarioData=activity.install.usuarios.getID(panicoUsuario);
			textoUsuario=usuarioData!=null?usuarioData.getNome():null;
			if (textoUsuario==null)
				textoUsuario=activity.getString(R.string.Usuario_X,panicoUsuario);
		}
		else textoUsuario=activity.getString(R.string.Nenhum_usuario_configurado);

		// textoUsuario is set on every branch above, so the comparison never sees null.
		if (!textoUsuario.equals(ajuda1))
		{
			ajuda1=textoUsuario;
			mudou=true;
		}
		return mudou;
	}

	@Override
	public void onClick(View view)
	{
		BaseInstallActivity activity=(BaseInstallActivity) weakActivity.get();
		if (activity==null) return;

		// Cria menu dinamico com usuarios configurados
		int numUsuarios=activity.install.usuarios.size();
		if (numUsuarios>0)
		{
			activity.log.write("Bloco de PanicoUsuario clicado, abrindo menu para escolher para qual usuario (%d itens)",numUsuarios);
			popupMenu=new PopupMenu(activity,view,0,R.attr.actionOverflowMenuStyle,0);
			Menu menu=popupMenu.getMenu();
			for (int indUsuario=0;indUsuario<numUsuarios;indUsuario++)
			{
				UsuarioData usuario=activity.install.usuarios.valueAtIndex(indUsuario);
				String texto=usuario.getNome();
				if (texto==null) texto=activity.getString(R.string.Usuario_X,usuario.usuario);
				// Each user's own number becomes the menu item ID, which onMenuItemClick takes
				// back as the selected user.
				menu.add(1,usuario.usuario,0,texto);
			}
			// IDs 9998 and 9999 are reserved for the "none" and "configure" entries, and
			// onMenuItemClick tests them before treating an ID as a user number.
			menu.add(1,9998,0,activity.getString(R.string.Nenhum_usuario));
			menu.add(1,9999,0,activity.getString(R.string.Configurar_outros_usuarios));

			// Define o Callback
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.show();
		}
		else
		{
			activity.log.write("Bloco de PanicoUsuario clicado, perguntando ao usuario se deseja configurar usuarios");
			// A new dialog replaces the field on each click; showing it under the fixed tag lets
			// the constructor find it again.
			alertaDialog=new AlertaDialog();
			alertaDialog.setMensagem(activity.getString(R.string.Nao_ha_usuarios_configurados_Gostaria_de_configura_los))
					.setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar).setCallback(this)
					.show(activity.getSupportFragmentManager(),"PanicoUsuarioBloco.userAlerta");
		}
	}

	// Usuario comandou um servico do menu dinamico
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Fecha popupMenu
		if (popupMenu!=null)
		{
			popupMenu.dismiss();
			popupMenu=null;
		}

		BaseInstallActivity activity=(BaseInstallActivity) weakActivity.get();
		Config config=(activity!=null)?activity.memoryStorage.getConfig():null;
		// Without an activity or a Config in memory nothing is stored and false is returned, since
		// the sync below needs the Config.
		if ((activity==null) || (config==null)) return false;

		Integer usuarioNovo=item.getItemId();

		if (usuarioNovo==9999)
		{
			// Reuses the dialog's confirm path to open the user configuration screen without
			// asking.
			onAlertaClick(true);
			return true;
		}

		// Choosing "none" stores null, which the log line shows as -1.
		if (usuarioNovo==9998) usuarioNovo=null;

		activity.log.write("Usuario de panico alterado para %d, iniciando sincronizacao",usuarioNovo!=null?usuarioNovo:-1);
		activity.install.obterCriarDiversos().setPosicaoUsuario(usuarioNovo);	// Grava mudanca em Diversos
		// The block text is updated from the stored value before the sync begins.
		activity.blocosAdapter.refreshBloco(this);								// Atualiza a exibicao
		activity.iniciarSincronizacao(config,false);					// Inicia sincronizacao
		return true;
	}

	@Override
	public void onAlertaClick(boolean confirmado)
	{
		BaseInstallActivity activity=(BaseInstallActivity) weakActivity.get();
		// A cancel, or an activity that is gone, ends here without opening anything.
		if ((activity==null) || (!confirmado)) return;

		activity.log.write("Usuario deseja configurar usuarios: vamos la!");
		Intent intent=new Intent(activity.getApplicationContext(), ConfigUsuariosActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao",activity.install.user);
		activity.startActivity(intent);
	}
}
