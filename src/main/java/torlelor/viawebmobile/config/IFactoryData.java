/*
 * Lets generic code create items of type T by id and set their altered flag.
 */
package torlelor.viawebmobile.config;

interface IFactoryData<T>
{
    T create(int id_);
    void setAlterado(Boolean value);
}
