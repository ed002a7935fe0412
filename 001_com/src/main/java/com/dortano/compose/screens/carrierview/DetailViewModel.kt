/*
 * Builds a view model that exposes one carrier and its shipments for an id given at creation time.
 * FactoryImpl.create wraps a DetailViewModelFactory in a Provider, and each
 * FactoryImpl.create(entityId) call goes to DetailViewModelFactory.create(uuid). That call pulls
 * repositories from its providers and reaches the private constructor through the companion. Both
 * flows are taken once, while the view model is constructed.
 */
package com.dortano.compose.screens.carrierview

import androidx.lifecycle.ViewModel
import com.dortano.core.data.CarrierRepository
import com.dortano.core.data.ShipmentRepository
import com.dortano.core.model.Carrier
import com.dortano.core.model.Shipment
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.InstanceFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

/**
 * Exposes a carrier and its shipments for one id.
 */
class DetailViewModel private constructor(
    carrierRepository: CarrierRepository,
    accountRepository: ShipmentRepository,
    private val entityId: Uuid,
) : ViewModel() {

    /** Creates a [DetailViewModel] for a given id. */
    interface Factory : ManualViewModelAssistedFactory {
        /**
         * The only place callers supply the id, since the repositories come from providers behind
         * the factory.
         */
        fun create(entityId: Uuid): DetailViewModel

        /** [Factory] that hands each call to a [DetailViewModelFactory]. */
        class FactoryImpl private constructor(private val delegate: DetailViewModelFactory) :
            Factory {
            /**
             * Holds one FactoryImpl in an InstanceFactory, so the returned Provider yields that
             * same wrapper instance.
             */
            companion object {
                @JvmStatic
                fun create(delegate: DetailViewModelFactory): Provider<Factory> = InstanceFactory(
                    FactoryImpl(
                        delegate
                    )
                )
            }

            /**
             * Each call builds a new view model through the delegate, so two calls with the same
             * id give two instances.
             */
            override fun create(entityId: Uuid) =
                delegate.create(entityId)
        }
    }

    /**
     * Builds [DetailViewModel]s from the repository providers; the id comes with each call.
     */
    class DetailViewModelFactory private constructor(
        private val repositoryProvider: Provider<CarrierRepository>,
        private val listProvider: Provider<ShipmentRepository>,
    ) {
        /**
         * Invokes both providers on every call, so each view model gets whatever repositories the
         * providers return at that moment.
         */
        fun create(uuid: Uuid): DetailViewModel {
            return DetailViewModelFactory.create(
                repositoryProvider.invoke(),
                listProvider.invoke(),
                uuid,
            )
        }

        companion object {

            @JvmStatic
            internal fun create(
                repositoryProvider: Provider<CarrierRepository>,
                listProvider: Provider<ShipmentRepository>,
            ): DetailViewModelFactory =
                DetailViewModelFactory(
                    repositoryProvider,
                    listProvider,

                    )

            /**
             * Arguments are passed by name, so the ShipmentRepository named listProvider here
             * lands in the accountRepository parameter.
             */
            @JvmStatic
            internal fun create

                        (
                carrierRepository: CarrierRepository,
                listProvider: ShipmentRepository,
                uuid: Uuid,
            ): DetailViewModel = DetailViewModel(
                entityId = uuid,
                carrierRepository = carrierRepository,
                accountRepository = listProvider,
            )

        }

    }


    /**
     * Nullable, so collectors must handle the repository emitting no carrier for this id.
     */
    val detail: Flow<Carrier?> = carrierRepository.carrier(entityId)
    /**
     * Keyed by the same entityId as detail, so both flows describe one carrier.
     */
    val entries: Flow<List<Shipment>> = accountRepository.shipmentsFor(entityId)
}
