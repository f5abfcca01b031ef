/*
 * Viaweb Cloud connection status block; all behaviour comes from BaseStatusAlarmenetBloco, and
 * only the title is given here.
 */
package torlelor.viawebmobile.gui.conexoes;

import torlelor.viawebmobile.R;

class StatusCloudBloco extends BaseStatusAlarmenetBloco {

    StatusCloudBloco(ConexoesActivity activity) {
        super(activity, activity.getString(R.string.Conexao_Viaweb_Cloud));
    }

}
