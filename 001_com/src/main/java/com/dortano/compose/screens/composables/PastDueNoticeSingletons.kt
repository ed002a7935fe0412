package com.dortano.compose.screens.composables

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.past_due_billing_link_text
import com.dortano.compose.generated.resources.past_due_notice_prefix
import com.dortano.compose.generated.resources.past_due_notice_suffix
import com.dortano.compose.generated.resources.past_due_notice_text
import com.dortano.compose.util.LocalAppConfig

/**
 * These lambdas are held as object vals, so all callers share one instance across compositions.
 */
object PastDueNoticeSingletons {
    val noticeTextLambda: @Composable (() -> Unit) = {
        noticeTextContent()
    }

    val noticeBodyLambda: @Composable (() -> Unit) = {
        noticeBodyContent()
    }

    @Composable
    private fun noticeTextContent() {
        Text(text = stringResource(Res.string.past_due_notice_text))
    }

    @Composable
    private fun noticeBodyContent() {
        // This is read during composition, so the link follows the config provided at this point
        // in the tree. The value is joined to "/billing" as is, so webBaseUrl should not end with a
        // slash.
        val baseURL = LocalAppConfig.current.webBaseUrl
        // The middle part of the notice links to the billing page
        val append = buildAnnotatedString {
            append(stringResource(Res.string.past_due_notice_prefix))
            withLink(LinkAnnotation.Url("$baseURL/billing")) {
                append(stringResource(Res.string.past_due_billing_link_text))
            }
            append(stringResource(Res.string.past_due_notice_suffix))
        }
        Text(text = append)
    }
}
