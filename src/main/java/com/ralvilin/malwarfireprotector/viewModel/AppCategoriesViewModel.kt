/*
 * Loads a category list from a bundled JSON asset, tags it with the caller's premium state and
 * publishes it through LiveData. fetchCategories runs readData on the IO scheduler, where
 * getJsonData reads the asset text and Gson parses it; results go to categoriesLiveData and error
 * messages to errorLiveData.
 */
package com.ralvilin.malwarfireprotector.viewModel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.ralvilin.malwarfireprotector.model.CategoriesData
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AppCategoriesViewModel(applicationContext: Application) : AndroidViewModel(applicationContext) {

    var categoriesLiveData = MutableLiveData<CategoriesData>()
    var errorLiveData = MutableLiveData<String>()
    private var compositeDisposable = CompositeDisposable()
    private var applicationContext: Application = applicationContext

    fun fetchCategories(isPremiumPurchased: Boolean)
    {
        // Each call adds a new subscription and rereads and reparses the asset; nothing is cached.
        compositeDisposable.add(readData(isPremiumPurchased).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
        subscribe({ data ->
                       categoriesLiveData.postValue(data)},
                { error -> errorLiveData.postValue(error.message) }))
    }

    private fun readData(isPremiumPurchased: Boolean): Single<CategoriesData>{
        return Single.create(SingleOnSubscribe<CategoriesData> { emitter ->
            try {
                val jsonFileString = getJsonData(applicationContext, "menu_categories.json")
                val categoriesData = Gson().fromJson(jsonFileString, CategoriesData::class.java)
                // Premium state comes from the argument, applied after parsing, not from the file.
                categoriesData.setPremiumStatus(isPremiumPurchased)
                emitter.onSuccess(categoriesData)
            }
            catch (e:Exception)
            {
                emitter.onError(e)
            }
        })
    }

    private fun getJsonData(context: Context, fileName: String): String {
        // A missing or unreadable asset returns an empty string instead of throwing, so failure
        // only surfaces later inside readData.
        return try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            println(e.message)
            ""
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops pending reads from posting to LiveData after the ViewModel is gone.
        compositeDisposable.clear()
    }
}
