/*
 * Builds the accesses screen for one alarm installation, whose key arrives in the launching
 * intent, as a list of blocks in a BlocosAdapter. The installation is checked against the config
 * whenever config arrives or changes, and if it is missing or not activated the screen returns to
 * InicioActivity and finishes. Each rebuild runs as one
 * iniciarRevisaoBlocos/finalizarRevisaoBlocos pass that updates, adds or removes blocks by ID,
 * then asks for a new access query. Config loads, syncs, access-management results, restarts and
 * deletions all lead back to refreshBlocos.
 */
package torlelor.viawebmobile.gui.acesso;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.social.DispositivoBloco;
import torlelor.viawebmobile.service.AcessoData;
import torlelor.viawebmobile.service.GerenciarAcessos;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.service.SocialData;

abstract class BaseAcessosActivity extends BaseAcessoActivity implements BlocosAdapter.MenuCabCallback {
	
	/**
	 * Installation key from the intent extra "BaseInstallActivity.Instalacao"; used to look up
	 * install in config.alarmes and handed to each new device block.
	 */
	private String userInstall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Shared state is reset and the key read before super.onCreate, so any check run during
		// the superclass setup already sees this screen's installation and no stale cancel flag.
		install = null;
		cancelarActivity = false;
		Intent intent = super.getIntent();
		userInstall = intent != null ? intent.getStringExtra("BaseInstallActivity.Instalacao") : null;
		super.onCreate(savedInstanceState);
		
		// With a null config the check only confirms that a key was given; a missing key has
		// already redirected to Inicio and set cancelarActivity.
		if(!cancelarActivity && verificarAlarmeConfig(null)) {
			super.setTitle(super.getString(R.string.Acessos));
			
			// Enables multi-select of access blocks with the delete menu; its clicks come back to
			// onMenuItemClick.
			blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_acessos, R.menu.cab_excluir_x, this);
			log.write("Tela de Acessos %s carregada!", userInstall);
		}
	}
	
	@Override
	protected void onLoadedConfig(Config config) {
		
		// Validated first, so an invalid or deactivated installation never reaches the superclass
		// handling or a rebuild.
		if(!verificarAlarmeConfig(config))
			return;
		
		super.onLoadedConfig(config);
		refreshBlocos(config);
	}
	
	/**
	 * Returns true when config is null and a key exists, or when the key maps to an ATIVADO
	 * installation, after the superclass checks its accesses. Every other case logs, opens
	 * InicioActivity clearing the back stack, finishes and sets cancelarActivity, returning false.
	 * The lookup also overwrites install, so a missing alarm leaves it null and later rebuilds do
	 * nothing.
	 */
	@Override
	protected boolean verificarAlarmeConfig(Config config) {
		
			if(userInstall!=null) {
				if(config!=null) {
					install = config.alarmes.get(userInstall);
					if(install==null){
						log.write("ERRO: tela carregada mas alarme nao existe no config! Fechando tudo");
					} else if(install.getAtivo() == InstalacaoAtivo.ATIVADO) {
						super.verificarAcessosAlarme(install, config);
						return true;
					} else
						log.write("ERRO: tela carregada mas alarme esta desativado! Fechando tudo");
				} else
					return true;
			} else
				log.write("ERRO: tela aberta, mas nao veio qual alarme abrir! Retornando para Inicio");
			
			// Voltar para tela de Inicio
			Intent intent = new Intent(super.getApplicationContext(), InicioActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			super.startActivity(intent);
			super.finish();
			
			cancelarActivity = true;
		
		return false;
	}
	
	// precisamos do onRestart!
	@Override
	protected void onRestart() {
		
		// When the screen comes back, the installation is re-checked against the in-memory config
		// before the blocks are rebuilt.
		super.onRestart();
        Config config = memoryStorage.getConfig();
		
		if(config!=null) {
			if(verificarAlarmeConfig(config))
				refreshBlocos(config);
		} else
			this.log.write("Erro: nao pode dar refresh porque config is null!");
	}
	
	@Override
	protected void refreshBlocos(Config config) {
		
		// Without a validated installation nothing is rebuilt.
		if(install==null)
			return;
		
		log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
		// The pass is closed by finalizarRevisaoBlocos, whose result the log reads as total, new,
		// modified and removed counts.
		blocosAdapter.iniciarRevisaoBlocos();
		
		// ENVIAR_CONFIG governs both copy blocks and USUARIO_SOCIAL the invite block; either one
		// also forces the Outros usuarios header.
		boolean permitirAcesso = install.getPermissao(TipoPermissao.ENVIAR_CONFIG),
				permitirGerenciar = install.getPermissao(TipoPermissao.USUARIO_SOCIAL);
		
		// Without gerenciarAcessos or its devices the count is 0 and both device loops are
		// skipped.
		SparseArray<AcessoData> devices = gerenciarAcessos != null ? gerenciarAcessos.devices : null;
		int qtdDevices = devices != null ? devices.size() : 0;
		
		// Not logged in socially: the user's own devices, those logged in or this device, go at
		// index+1 under a single header at 0.
		if(LoginSocialManager.idSocial == null) {
			boolean temCab = false;
			
			for(int i = 0; i < qtdDevices; i++) {
				AcessoData device = devices.valueAt(i);
				
				if(device.logado || device.esteDevice) {
					
					// The first matching device picks the title: if device 0 is this phone but not
					// logged and device 2 is logged, the header is Este smartphone and the blocks
					// sit at 1 and 3.
					if(!temCab) {
						if(device.logado)
							super.criarHeaderBloco(super.getString(R.string.Smartphones_de_X, 
									config.nomeUser != null ? config.nomeUser : super.getString(R.string.Usuario)), 0);
						else
							super.criarHeaderBloco(R.string.Este_smartphone, 0);
						temCab = true;
					}
					
					refreshDeviceBloco(device, i + 1);
				}
			}
			
		} else { // adicionar os acessos deste usuario no topo
			super.criarHeaderBloco(super.getString(R.string.X_voce, 
					config.nomeUser != null ? config.nomeUser : super.getString(R.string.Usuario)), 0);
			
			SocialData social = new SocialData(0);
			
			if(devices!=null)
				social.devices = devices;
			
			// The arrays are sized so only the current social index is filled: with index 2 they
			// have length 3 and slots 0 and 1 stay null.
			social.emailSociais = new String[LoginSocialManager.getSocialIndex() + 1];
			social.emailSociais[LoginSocialManager.getSocialIndex()] = config.emailSocial;
			
			// Adicionar o nome Social do Usuario
			social.nomeSociais = new String[LoginSocialManager.getSocialIndex() + 1];
			social.nomeSociais[LoginSocialManager.getSocialIndex()] = config.nomeUser;
			
			// Permissions, user position and the saved-password flag come only from
			// install.diversos; without it they are not set here.
			if(install.diversos!=null) {
				social.permissoes = install.diversos.getPermissoes();
				social.posicaoUsuario = install.diversos.getPosicaoUsuario();
				social.temSenhaSalva = install.diversos.getSenhaArme()!=null;
			}
			
			// Recorded as the current user on gerenciarAcessos and shown at position 1 right below
			// the header.
			if(this.gerenciarAcessos != null)
				this.gerenciarAcessos.socialCurrentUser = social;
			this.refreshSocialBloco(social, 1);
		}
		
		// Bloco para copiar os acessos desta instalacao
		this.refreshCopiarInstallBloco(permitirAcesso);
		
		// Discorrer sobre apps
		this.refreshAppBlocos();
		
		// Criar cabeçalho "Outros Usuarios" - acessos de outros usuarios
		SparseArray<SocialData> outrosAcessos = this.gerenciarAcessos != null ? this.gerenciarAcessos.sociais : null;
		int qtdAcessos = outrosAcessos != null ? outrosAcessos.size() : 0;
		
		// The header at 200 appears up front when there are other social accesses or either
		// permission; otherwise it is added only when the first other device turns up below.
		boolean temHeader = qtdAcessos > 0 || permitirAcesso || permitirGerenciar;
		
		if(temHeader)
			this.criarHeaderBloco(R.string.Outros_usuarios, 200);
		
		// Other users' social accesses go at 201 onward, their devices at 301 plus the device
		// index.
		for(int i = 0; i < qtdAcessos; i++)
			this.refreshSocialBloco(outrosAcessos.valueAt(i), i + 201);
		
		for(int i = 0; i < qtdDevices; i++) {
			AcessoData device = devices.valueAt(i);
			
			if(!device.logado && !device.esteDevice) {
				
				if(!temHeader) {
					this.criarHeaderBloco(R.string.Outros_usuarios, 200);
					temHeader = true;
				}
				
				refreshDeviceBloco(device, i + 301);
			}
		}
		
		// Botao para copiar para outros membros da conta Social (precisa permissao de ENVIAR_CONFIG)
		this.refreshCopiarSocialBloco(permitirAcesso);
		
		// Botao para convidar novo usuario - qualquer um com acesso a lista de usuarios (USUARIO_SOCIAL) pode
		this.refreshConvidarBloco(permitirGerenciar);
		
		int[] mods = blocosAdapter.finalizarRevisaoBlocos();
		log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", mods[0],mods[1],mods[2],mods[3]);
		
		// Each rebuild ends with a new access query; the argument is false here and true after a
		// config sync finishes.
		super.consultarAcessos(false);
	}
	
	/**
	 * Looked up by the ID derived from the data: an existing block gets the new SocialData and is
	 * refreshed, otherwise a block is created at posicao.
	 */
	private void refreshSocialBloco(SocialData data, int posicao) {
        SocialBloco bloco = (SocialBloco) blocosAdapter.procurarBloco(SocialBloco.getID(data));
		if(bloco!=null) {
			bloco.updateSocialData(data);
			blocosAdapter.refreshBloco(bloco);
        } else
			blocosAdapter.adicionarBloco(new SocialBloco(this, posicao, data));
	}
	
	/**
	 * An existing device block is only refreshed; the AcessoData and userInstall go in only when
	 * the block is first created.
	 */
	private void refreshDeviceBloco(AcessoData data, int posicao) {
        DispositivoBloco bloco = (DispositivoBloco) blocosAdapter.procurarBloco(DispositivoBloco.getID(data));
		if(bloco!=null) {
			blocosAdapter.refreshBloco(bloco);
        } else
			blocosAdapter.adicionarBloco(new DispositivoBloco(this, posicao, data, userInstall, 0));
	}
	
	/**
	 * The three action blocks use fixed IDs and follow their permission: refreshed when allowed,
	 * removed when not, created when allowed and absent.
	 */
	private void refreshCopiarSocialBloco(boolean permitirAcesso) {
        CopiarSocialBloco bloco = (CopiarSocialBloco) blocosAdapter.procurarBloco("CopiarSocialBloco");
		if(bloco!=null) {
			if(!permitirAcesso)
				blocosAdapter.removerBloco(bloco);
			else
				blocosAdapter.refreshBloco(bloco);
		} else if(permitirAcesso)
			blocosAdapter.adicionarBloco(new CopiarSocialBloco(this));
	}
	
	/**
	 * Same rule as the social copy block, under the ENVIAR_CONFIG permission.
	 */
	private void refreshCopiarInstallBloco(boolean permitirAcesso) {
        CopiarInstallBloco bloco = (CopiarInstallBloco) blocosAdapter.procurarBloco("CopiarInstallBloco");
		if(bloco!=null) {
			if(!permitirAcesso)
				blocosAdapter.removerBloco(bloco);
			else
				blocosAdapter.refreshBloco(bloco);
		} else if(permitirAcesso)
			blocosAdapter.adicionarBloco(new CopiarInstallBloco(this));
	}
	
	/**
	 * Same rule, under the USUARIO_SOCIAL permission.
	 */
	private void refreshConvidarBloco(boolean permitirGerenciar) {
        ConvidarBloco bloco = (ConvidarBloco) blocosAdapter.procurarBloco("ConvidarBloco");
		if(bloco!=null) {
			if (!permitirGerenciar)
				blocosAdapter.removerBloco(bloco);
			else
				blocosAdapter.refreshBloco(bloco);
        } else if (permitirGerenciar)
			blocosAdapter.adicionarBloco(new ConvidarBloco(this));
	}
	
	@Override
	public void onGerenciarAcessosError(AppException ex) {
		// Both outcomes of access management rebuild from the in-memory config.
		super.onGerenciarAcessosError(ex);
		
		Config config = memoryStorage.getConfig();
		if(config != null)
			this.refreshBlocos(config);
	}
	
	@Override
	public void onGerenciarAcessosSuccess() {
		super.onGerenciarAcessosSuccess();
		
		Config config = memoryStorage.getConfig();
		if(config != null)
			this.refreshBlocos(config);
	}
	
	@Override
	public void onConfigSyncSuccess(boolean somenteTeste) {
		super.onConfigSyncSuccess(somenteTeste);		
		
		Config config = memoryStorage.getConfig();
		if(config != null) {
			// A failed check returns at once; otherwise only test syncs rebuild here, while
			// onConfigSyncFinish rebuilds for every finished sync.
			if(!verificarAlarmeConfig(config))
				return;
			if(somenteTeste)
				this.refreshBlocos(config);
		}
	}
	
	@Override
	public void onConfigSyncFinish(boolean testeConcluido) {
		super.onConfigSyncFinish(testeConcluido);
		
		Config config = memoryStorage.getConfig();
		if(config != null)
			this.refreshBlocos(config);
		
		// Unlike a normal rebuild, the query after a finished sync is made with true.
		super.consultarAcessos(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		// Refresh starts a sync with true from the in-memory config; the item counts as handled
		// even when config is null.
		if(id == R.id.item_refresh) {
			Config config = memoryStorage.getConfig();
			if(config != null)
				iniciarSincronizacao(config, true);
			return true;
		}
		
		if(id == R.id.item_edit) {
			// Edit opens the selection mode set up in onCreate.
			blocosAdapter.ativarCAB(this);
			return true;
		}
		
        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuItemClick(int id) {
		
		if(id == R.id.item_excluir_x) {
			// deleteSelected returns how many blocks were picked; only a positive count goes on to
			// excluirAcessos, and the screen rebuilds only when that returns true.
			int qtd = blocosAdapter.deleteSelected();
			
			if(qtd>0) {
				log.write("%d blocos selecionados para excluir", qtd);
				
				if(super.excluirAcessos()) {
					Config config = memoryStorage.getConfig();
					if(config != null)
						this.refreshBlocos(config);
				}
				
			} else
				log.write("Nenhum bloco selecionado para excluir!");
			
			return true;
		}
		
		// Other ids are left unhandled.
		return false;
	}
	
	@Override
	protected int getLayoutId() { return R.layout.acessos_activity; }
	
	@Override
	protected int getMenuId() { return R.menu.menu_edit_refresh; }
	
	/**
	 * Called in refreshBlocos between the copy-install block and the Outros usuarios section.
	 */
	abstract void refreshAppBlocos();
}
