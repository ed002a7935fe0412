/*
 * Backs a screen that either creates a new user, when the assisted pictureId is null, or edits an
 * existing one, and exposes a UI state and a submit-ready flag. On start it looks up the signed-in
 * user's canManageUsers flag. When editing, it also loads the target's fields and works out which
 * fields and roles may be changed. submit sends a create or update through AccessChecker, reports
 * the outcome through the snackbar sink, then uploads any picture chosen through onPictureSelected
 * for the resulting id. After a successful create, pictureId holds the new id, so the next submit
 * becomes an update.
 */
package com.dortano.compose.screens.usersettings

import com.dortano.compose.util.textMessage
import com.dortano.compose.util.resourceMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.userUpdated
import com.dortano.compose.session.EnrolledUserStore
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessageDuration
import com.dortano.core.data.AccessChecker
import com.dortano.core.model.AccountId
import com.dortano.core.model.Picture
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.network.upload.PictureUploader
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.ContributesIntoMap
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import java.io.File
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path

/**
 * userId is the signed-in user; it is checked for access and passed as enrollPictureId on every
 * save, while pictureId is the user being edited (null for a new one) and is reassigned after a
 * create.
 */
class RegistrationViewModel @AssistedInject constructor(
    private val repository: AccessChecker,
    private val pictureUploader: PictureUploader,
    private val snackbarHost: MessageSink,
    val session: EnrolledUserStore,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted private var pictureId: UserId?,
): ViewModel() {

    /**
     * Registered in the SessionScope map under its own key; create supplies only the assisted
     * pictureId, and every other constructor value comes from the graph.
     */
    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(Factory::class)
    @ContributesIntoMap(SessionScope::class)
    interface Factory : ManualViewModelAssistedFactory {
        fun create(@Assisted pictureId: UserId?): RegistrationViewModel
    }

    private val controller = MutableStateFlow(UserSettingsUiState())

    val state = controller.asStateFlow()

    /**
     * True means idle: submit flips it to false with compareAndSet, so a second call while a save
     * is running does nothing, and the launched job sets it back to true at its end.
     */
    private val submitting = MutableStateFlow(value = true)
    val submittingFlow = submitting.asStateFlow()

    /**
     * Picture chosen since the last submit, held outside the UI state so it can be uploaded after
     * the save, once a target id exists.
     */
    private var pickedPath: Path? = null

    /**
     * Set in init from the signed-in user's canManageUsers; it stays false if that user is not
     * found or before that lookup finishes.
     */
    private var hasAccess: Boolean = false
        set(value) {
            field = value
        }

    /**
     * Roles loaded for the edited user; update sends these back unchanged when the signed-in user
     * lacks access, so such a user cannot change roles.
     */
    private var roles: Set<UserRole> = emptySet()
        set(value) {
            field = value
        }

    init {
        viewModelScope.launch {
            val accessor = repository.getUser(userId)
            hasAccess = accessor?.canManageUsers ?: false
            // Example: editing someone else without access gives canEditFields false and
            // canEditRoles false; with access both are true; creating or editing oneself always
            // allows fields, while roles still need access.
            val canEdit = (pictureId == null) || (pictureId == userId)
            val canEditFields = canEdit || hasAccess
            val canEditRoles = hasAccess
            // Creating: there is nothing to load, so only the loading flag and the edit rights
            // change.
            if (pictureId == null) {
                controller.update {
                    it.copy(
                        loading = false,
                        canEditFields = canEditFields,
                        canEditRoles = canEditRoles
                    )
                }
                return@launch
            }
            // A missing account leaves every text field blank and the roles empty; the password is
            // never loaded and always starts blank.
            val account = repository.getUser(pictureId)
            val roleSet = account?.roles ?: emptySet()
            roles = roleSet

            controller.update {
                it.copy(
                    userState = UserState(
                        email = account?.email ?: "",
                        password = "",
                        name = account?.name ?: "",
                        weighmasterLicense = account?.weighmasterLicense ?: "",
                        roles = roles,
                    ),
                    loading = false,
                    signature = account?.signature,
                    canEditFields = canEditFields,
                    canEditRoles = canEditRoles
                )
            }
        }
    }

    fun submit(form: UserState) {
        if (submitting.compareAndSet(expect = true, update = false)) {
            viewModelScope.launch {
                // pictureId is read when the coroutine runs, so a submit after a successful create
                // takes the update branch.
                when (pictureId) {
                    null -> {
                        // Create new user
                        val result = repository.createUser(
                            accountId = accountId,
                            email = form.email,
                            password = form.password,
                            name = form.name,
                            weighmasterLicense = form.weighmasterLicense.ifBlank { null },
                            enrollPictureId = userId,
                            newRoles = form.roles
                        )
                        when (result) {
                            is SaveResult.Success -> {
                                // Keeping the new id makes later submits update this user and
                                // gives the picture upload below its target.
                                pictureId = result.value

                                snackbarHost.show(
                                    message = textMessage(
                                        text = "User created",
                                        duration = SnackbarMessageDuration.Short,
                                    )
                                )
                            }
                            is SaveResult.ServerError -> {
                                snackbarHost.show(
                                    message = textMessage(
                                        text = result.message,
                                    )
                                )
                            }
                            is SaveResult.NetworkError -> {
                                snackbarHost.show(
                                    message = textMessage(
                                        text = "Error connecting to server",
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                        // takeIf yields the loaded roles when there is no access and null
                        // otherwise, so the elvis picks form.roles only for users who may manage
                        // others; an empty loaded set is still non-null and is sent as it is.
                        val edit = roles.takeIf { !hasAccess } ?: form.roles
                        // Email and password are not sent on update; pictureId is a var property,
                        // so it cannot be smart-cast and needs !! even though this branch runs
                        // only when it was non-null.
                        when (
                            val result = repository.updateUser(
                                userId = pictureId!!,
                                name = form.name,
                                weighmasterLicense = form.weighmasterLicense.ifBlank { null },
                                enrollPictureId = userId,
                                newRoles = edit
                            )
                        ) {
                            is SaveResult.Success -> {
                                snackbarHost.show(
                                    message = resourceMessage(
                                        resource = Res.string.userUpdated,
                                        duration = SnackbarMessageDuration.Short,
                                    )
                                )
                            }
                            is SaveResult.ServerError -> {
                                snackbarHost.show(
                                    message = textMessage(
                                        text = "Server error: ${result.message}",
                                    )
                                )
                            }
                            is SaveResult.NetworkError -> {
                                snackbarHost.show(
                                    message = textMessage(
                                        text = "Error connecting to server",
                                    )
                                )
                            }
                        }
                    }
                }
                // Upload runs only when a picture was picked and a target id exists; after a
                // failed create the id is still null, so nothing is uploaded, and the picked path
                // is cleared below either way.
                pickedPath?.let { path ->
                    pictureId?.let { id ->
                        pictureUploader.upload(
                            accountId = accountId,
                            pictureId = id,
                            filePath = path,
                        )
                    }
                }
                // Clearing keeps a later submit from uploading the same file again.
                pickedPath = null
                // Reopens submit after every outcome, success or error.
                submitting.value = true
            }
        }
    }

    /**
     * Nothing is uploaded here; the file is sent on the next submit, and picking again before then
     * replaces the pending path and the preview.
     */
    fun onPictureSelected(path: Path) {
        pickedPath = path
        controller.update {
            // Shows the picked file at once as a local preview. The picture belongs to the target's
            // id, or a random one when creating.
            it.copy(
                signature = Picture(
                    path = path.toString(),
                    accountId = accountId,
                    entityId = pictureId?.value ?: Uuid.random(),
                    entityPath = "user",
                    filename = path.name,
                    modifiedAt = Clock.System.now(),
                    localFile = File(path.toString()),
                )
            )
        }
    }
}
