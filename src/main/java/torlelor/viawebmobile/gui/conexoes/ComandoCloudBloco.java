/*
 * Alarmenet command block labelled as the last command executed via Cloud.
 */
package torlelor.viawebmobile.gui.conexoes;

import torlelor.viawebmobile.R;

class ComandoCloudBloco extends BaseComandoAlarmenetBloco
{
    ComandoCloudBloco(ConexoesActivity activity)
    {
        super(activity, activity.getString(R.string.Ultimo_comando_executado_via_Cloud));
    }
}
