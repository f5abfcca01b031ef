/*
 * Holds one user's social-login names and emails, invitation, permission and position fields, and
 * device accesses, refreshed in place by reloadJSON. The name and email arrays are indexed in
 * parallel with LoginSocialManager.loginSocialNames, and their JSON keys are "nome" or "email"
 * plus each network's short name. Devices are reconciled by mark and sweep: accesses are reused by
 * id, and those absent from the JSON are dropped.
 */
package torlelor.viawebmobile.service;

import android.content.Context;
import android.util.SparseArray;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

public class SocialData {
    static Integer getID(JsonObject json){
        return json.getInteger("idUser");
    }
    public int                 idUser;
    public String[]            nomeSociais, emailSociais;
    public Long                validadeConvite;
    public Integer             permissoes;
    public Integer             posicaoUsuario;
    public Boolean             temSenhaSalva;
    public SparseArray<AcessoData> devices;
    boolean                    revisado = true;
    public boolean             excluir;

/**
 * Starts with no devices and with the name arrays null until the first reloadJSON.
 */
public SocialData(int id){
    this.idUser =id;
    devices=new SparseArray<>();
    excluir=false;
}

    void reloadJSON(JsonObject json, SparseArray<DispositivoData> todosDispositivos){
        // Allocated once, sized by the social-name list at the first reload.
        if(nomeSociais==null){
            nomeSociais=new String[LoginSocialManager.loginSocialNames.size()];
        }
        if(emailSociais==null){
            emailSociais=new String[LoginSocialManager.loginSocialNames.size()];
        }
        for(int i=0; i<nomeSociais.length; i++) {
            String social = LoginSocialManager.getShortName(LoginSocialManager.loginSocialNames.get(i));
            nomeSociais[i] = json.getString("nome" + social);
            emailSociais[i] = json.getString("email" + social);
        }
        validadeConvite=json.getLong("validadeConvite");
        permissoes=json.getInteger("permissoes");
        posicaoUsuario=json.getInteger("posicaoUsuario");
        // A position of 0 is stored as null, i.e. treated as no position.
        if(posicaoUsuario!=null && posicaoUsuario==0){
            posicaoUsuario=null;
        }
        temSenhaSalva=json.getBoolean("temSenhaSalva");

        int count;
        JsonArray array = json.getArray("devices");
        count = array != null ? array.length() : 0;
        if(count>0 && todosDispositivos!=null){
            for(int i=devices.size()-1; i>=0; i--){
                devices.valueAt(i).revisado=false;
            }
            for(int i=0; i<count; i++){
                JsonObject jsonDev = array.getObjectAt(i);
                Integer id = jsonDev!=null ? AcessoData.getID(jsonDev) : null;
                DispositivoData disp = id!=null ? todosDispositivos.get(id) : null;
                if(jsonDev!=null && id!=null && disp!=null){
                    AcessoData acesso = devices.get(id);
                    if(acesso==null){
                        acesso=new AcessoData(disp);
                        devices.put(id,acesso);
                    }
                    acesso.reloadJSON(jsonDev);
                    acesso.revisado=true;
                }
            }
            // Iterating downward keeps the remaining indices valid after removeAt.
            for(int i=devices.size()-1; i>=0; i--){
                if(!devices.valueAt(i).revisado){
                    devices.removeAt(i);
                }
            }
        }
        else {
            // An empty or absent devices array, or no device table, removes every access.
            devices.clear();
        }
        excluir=false;
    }

    /**
     * Prefers the first non-null name, then the first non-null email, then the generic user
     * string.
     */
    public String getNome(Context context) {
        if(nomeSociais!=null){
            for (String nome : nomeSociais) {
                if(nome!=null) return nome;
            }
        }
        if(emailSociais!=null){
            for (String email : emailSociais) {
                if(email!=null) return email;
            }
        }

        return context.getString(R.string.Usuario);
    }
    /**
     * One line per network that has a name, e.g. "Name: mail" for each; with no names at all it
     * falls back to the first email entry, which may be null.
     */
    public String getEmailERedeSocial(){
        if(nomeSociais==null || emailSociais==null) return null;

        String strSociais=null;
        for(int i=0; i<nomeSociais.length; i++) {
            if(nomeSociais[i]!=null) {
                strSociais = (strSociais != null ? strSociais + "\n" : "") + LoginSocialManager.loginSocialNames.get(i) + ": " + (emailSociais[i]!=null ? emailSociais[i] : "");
            }
        }
        if(strSociais==null){
            strSociais=emailSociais[0];
        }
        return strSociais;
    }
}
