/*
 * Activity for the social access screen that adds two ownership blocks for user id 0. It picks one
 * of them by how the alarm can be reached. For other users the base class handles the permission
 * block.
 */
package torlelor.viawebmobile.gui.acesso;

import java.util.Map;

import torlelor.viawebmobile.direct.EquipamentoData;

public class SocialActivity extends BaseSocialActivity {

	@Override
	protected void refreshPermissaoBloco(boolean forcarRefresh) {
		// For user 0, the direct block is used when the alarm was discovered on the local network
		// or there is no cloud access. Only cloud access without local discovery shows the cloud
		// block. Example: cloud and discovered gives direct only; cloud and not discovered gives
		// cloud only.
		if (idUser == 0) {
			if(install != null) {
				Map<String, EquipamentoData> equipamentos = super.listarEquipamentosDescobertos();
				boolean equipamentoDescoberto = equipamentos != null && (equipamentos.get(install.user) != null);
				boolean temAcessoNuvem = (install.temCloud() && !equipamentoDescoberto);

				refreshOwnerDirectBloco(!temAcessoNuvem);
				refreshOwnerCloudBloco(temAcessoNuvem);
			}
		} else super.refreshPermissaoBloco(forcarRefresh);
	}

	/**
	 * Keeps the block list in line with the flag: it removes an existing block when the flag is
	 * false, refreshes it when true, and adds a new one when it is missing and wanted.
	 */
	private void refreshOwnerDirectBloco(boolean refresh){
		OwnerDirectBloco bloco = (OwnerDirectBloco) blocosAdapter.procurarBloco(OwnerDirectBloco.ID);
		if(bloco != null){
			if(!refresh) blocosAdapter.removerBloco(bloco);
			else blocosAdapter.refreshBloco(bloco);
		}else if(refresh){
			blocosAdapter.adicionarBloco(new OwnerDirectBloco(this));
		}
	}

	private void refreshOwnerCloudBloco(boolean refresh){
		OwnerCloudBloco bloco = (OwnerCloudBloco) blocosAdapter.procurarBloco(OwnerCloudBloco.ID);
		if(bloco != null){
			if(!refresh) blocosAdapter.removerBloco(bloco);
			else blocosAdapter.refreshBloco(bloco);
		}else if(refresh){
			blocosAdapter.adicionarBloco(new OwnerCloudBloco(this));
		}
	}
}
